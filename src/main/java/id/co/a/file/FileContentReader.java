/*
 * Gathers the bytes of every file the traverser yields into one list and hands them to the
 * callback as a single array when traversal ends. onStart resets the list, onData appends each
 * chunk's first len bytes, and onError, used by the traverser for success and failure alike,
 * copies the list out.
 */
package id.co.a.file;

import android.content.Context;

import id.co.a.util.ResultCode;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides a way of reading a content of a file
 *
 */
public class FileContentReader{
    private List<Byte> content;
    private ContentCallback callback;
    private FileTraverser traverser;

    public FileContentReader(Context aContext, ContentCallback aCallback, String aFilePrefix, String aHeader) {
    	
        traverser = new FileTraverser(aContext, new TraverserListener() {
			@Override
            public void onStart( FileTraverser aSender ) {
                content = new ArrayList<Byte>();
            }

			@Override
            public void onData(FileTraverser aSender, int aIndex, byte[] data, int len) {
                int i = 0;
                while (i < len) {
                    content.add(Byte.valueOf(data[i]));
                    i++;
                }
            }

			@Override
            public void onError(FileTraverser aSender, ResultCode error) {
                byte[] contentBuffer = new byte[content.size()];
                int i = 0;
                while (i < contentBuffer.length) {
                    contentBuffer[i] = content.get(i).byteValue();
                    i++;
                }
                if (callback != null) {
                    callback.onComplete(FileContentReader.this, error, contentBuffer);
                }
            }
        }, aFilePrefix, aHeader);
        // The listener reads this field only when completion is reported, which can only follow
        // start, so assigning it after the traverser exists is enough.
        callback = aCallback;
    }

    public void start() {
        traverser.start();
    }
}
