// Stand-in for the image-compression callback of Luban 1.1.x (top.zibin), which no registry here serves; called on the main thread.
package top.zibin.luban;

import java.io.File;

public interface OnCompressListener {
    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
