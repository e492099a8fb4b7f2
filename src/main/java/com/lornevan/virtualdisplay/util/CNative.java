package com.lornevan.virtualdisplay.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CNative {
	
	public static void copyFile(String path,String fileName) throws IOException{
		
		// Resource is looked up beside this class, e.g. "com/lornevan/virtualdisplay/util/" plus
		// fileName.
		String curr_file = CNative.class.getPackage().getName().replace(".", "/")+"/" +fileName;
		System.out.println("---curr file :"+curr_file);
		//tmp filename
		File file = File.createTempFile(System.currentTimeMillis()+"", "");
		String tmpFIle=path+File.separator+fileName;
		System.out.println("----tmpFIle :"+tmpFIle);
		file.delete();
		
		InputStream in = CNative.class.getClassLoader()
				.getResourceAsStream(curr_file);
		if(in==null){
			in = CNative.class.getResourceAsStream(curr_file);
		}
		if (null == in) {
			// Missing resource raises an Error, not IOException, so callers catching only
			// IOException won't see it.
			throw new UnsatisfiedLinkError("load resource error! name : "
					+ (curr_file));
		}
		
		// Overwrites any existing file at path/fileName. Both streams are closed, also on failure.
		FileOutputStream fout = null;
		try {
			fout = new FileOutputStream(tmpFIle);
			int len = -1;
			byte[] data = new byte[8192];
			while (-1 != (len = in.read(data))) {
				// Only len bytes are written, since the last chunk is usually shorter than 8192.
				fout.write(data, 0, len);
			}
			fout.flush();
		} finally {
			if (fout != null) {
				fout.close();
			}
			in.close();
		}
	}

}
