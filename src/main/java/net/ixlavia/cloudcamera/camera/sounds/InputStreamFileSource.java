/*
 * Wraps a bundled sound, given as a classpath resource path or an Android raw resource id, as the
 * read-only IFileSource that the ID3 reader uses. getInputStream opens a new stream and keeps it
 * in a field. length reads from that kept stream, so getInputStream must be called first.
 */
package net.ixlavia.cloudcamera.camera.sounds;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.ixlavia.cloudcamera.camera.sounds.jid3.io.IFileSource;
import net.ixlavia.cloudcamera.shared.CamLogger;

public class InputStreamFileSource implements IFileSource {
	/**
	 * Holds the last stream opened by getInputStream; length reads from it.
	 */
	InputStream is = null;
	String path = null;
	int resource = -1;
	Context context;

	public InputStreamFileSource(Context context, int resource) {
		this.resource = resource;
		this.context = context;
	}

	public InputStreamFileSource(String path) {
		this.path = path;
	}

	@Override
	public InputStream getInputStream() throws FileNotFoundException {
		// A non-null path takes priority over the resource id; the context constructor leaves path
		// null, so raw resources take the else branch.
		if (path != null) {
			is = SoundLoader.class.getResourceAsStream(path);
		} else {
			is = context.getResources().openRawResource(resource);
		}
		return is;
	}

	@Override
	public OutputStream getOutputStream() throws FileNotFoundException {
		return null;
	}

	@Override
	public long length() {
		int length = 0;
		try {
			length = is.available();
		} catch (IOException e) {
			CamLogger.Error(e, true);
		}
		return length;
	}

	@Override
	public IFileSource createTempFile(String prefix, String suffix)
			throws IOException {
		return null;
	}

	@Override
	public boolean delete() {
		return false;
	}

	@Override
	public boolean renameTo(IFileSource target) throws IOException {
		return false;
	}

	@Override
	public String getName() {
		return "";
	}

}
