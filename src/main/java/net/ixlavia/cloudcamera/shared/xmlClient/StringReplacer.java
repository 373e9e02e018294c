/*
 * Keeps a string in native buffers addressed by int handles and applies pattern replacements
 * through native methods, with zero meaning no buffer. The constructor pushes two copies, a
 * working one and a test one. ReplaceString stores the handle each native replace returns.
 * GetString reads the working copy once and then clears its handle, so any later replacement
 * returns false.
 */
package net.ixlavia.cloudcamera.shared.xmlClient;

import net.ixlavia.cloudcamera.shared.CamLogger;

public class StringReplacer {
    static{
        System.loadLibrary("native");
    };
    int buffPtr = 0;
    int buffPtrTest = 0;
    String testString = null;

    StringReplacer(String string)
    {
        buffPtr = PushString(string.length(), string);
        buffPtrTest = PushString(string.length(), string);
        testString = string;
    }

    /**
     * Returns true only when the working buffer existed before the replace and a non-zero handle
     * came back from it.
     */
    boolean ReplaceString(String pattern, String replace)
    {
        boolean replaced = false;
        if(buffPtr != 0) {
            buffPtr = ReplaceString(buffPtr, pattern, replace);
            if(buffPtrTest != 0)
            {
                buffPtrTest = ReplaceString(buffPtrTest, pattern, replace);
                // The test copy is read back, logged at error level and pushed again as a new
                // buffer on every call, unless the replace returned no buffer.
                String test = GetString(buffPtrTest);
                CamLogger.Error(test);
                if(test != null)
                {
                    buffPtrTest = PushString(test.length(), test);
                    testString = test;
                }

            }
            if (buffPtr != 0)
                replaced = true;
        }
        return replaced;
    }

    /**
     * Only the first call after construction returns the text; after that the handle is zero and
     * the result is null.
     */
    String GetString()
    {
        String result = null;
        if(buffPtr == 0)
        {
            result = null;
        }
        else {
            result = GetString(buffPtr);
            buffPtr = 0;
        }
        return result;
    }
    private static native int PushString(int length, String string);
    private static native int ReplaceString(int pointer, String pattern, String replace);
    private static native String GetString(int pointer);
}
