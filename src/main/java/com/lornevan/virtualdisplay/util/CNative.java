package com.lornevan.virtualdisplay.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CNative {
	
	public static void copyFile(String path,String fileName) throws IOException{
		
		// Resource is looked up beside this class, e.g. "com/lornevan/virtualdisplay/util/" plus
		// fileName.
		String resourcePath = CNative.class.getPackage().getName().replace(".", "/")+"/" +fileName;
		System.out.println("---curr file :"+resourcePath);
		//tmp filename
		File file = File.createTempFile(System.currentTimeMillis()+"", "");
		String targetPath=path+File.separator+fileName;
		System.out.println("----targetPath :"+targetPath);
		file.delete();
		
		InputStream in = CNative.class.getClassLoader()
				.getResourceAsStream(resourcePath);
		if(in==null){
			in = CNative.class.getResourceAsStream(resourcePath);
		}
		if (null == in) {
			// Missing resource raises an Error, not IOException, so callers catching only
			// IOException won't see it.
			throw new UnsatisfiedLinkError("load resource error! name : "
					+ (resourcePath));
		}
		
		// Overwrites any existing file at path/fileName. Both streams are closed, also on failure.
		FileOutputStream fout = null;
		try {
			fout = new FileOutputStream(targetPath);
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
