package com.lornevan.virtualdisplay;

import java.io.FileNotFoundException;

/**
 * Every method returns false without doing anything, so callers see each call as failed.
 */
public class MaDisplayPicHandle implements DisplayPicHandle {

	@Override
	public boolean start(String connectIP) {
		return false;
	}

	@Override
	public boolean stop(int type) {
		return false;
	}

	@Override
	public boolean startPlayVideo(String videoFilePath)
			throws FileNotFoundException {
		return false;
	}

}
