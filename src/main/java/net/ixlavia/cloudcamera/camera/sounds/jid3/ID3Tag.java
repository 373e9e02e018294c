package net.ixlavia.cloudcamera.camera.sounds.jid3;

import net.ixlavia.cloudcamera.camera.sounds.jid3.util.ID3Visitable;

/**
 *  ID3Tag represents one (and only one) possible ID3 tag associated
 * with a MediaFile
 * <p>
 *  This class's descendents should be concrete implementions of
 * single ID3v1 (or v2) tags.
 */
public abstract class ID3Tag implements ID3Visitable
{
	/**
	 *  Decides whether id3 checking is strict.  This is false by default.
	 * 
	 * @param bUseStrict	True if it is strict, false if not
	 */
	public static void useStrict( boolean bUseStrict )
	{
		s_bUseStrict = bUseStrict;
	}
	
	/**
	 *  Gets whether id3 checking is strict
	 * 
	 * @return True if it is strict, false if not
	 */
	public static boolean usingStrict()
	{
		return s_bUseStrict;
	}
	
	@Override
	public abstract String toString();
	
	/**
	* Whether tag checking is strict or not
	*/
	private static boolean s_bUseStrict = false;
}
