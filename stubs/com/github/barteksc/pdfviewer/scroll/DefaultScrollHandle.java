/* Stand-in for the PDF viewer library's scroll handle (see PDFView): the stand-in view does not scroll. */
package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;

public class DefaultScrollHandle {
    public DefaultScrollHandle(Context context) {
    }
}
