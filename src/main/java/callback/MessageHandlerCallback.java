package callback;

import cn.beldero.cons.FileOpener;
import cn.beldero.cons.WebViewMessageHandler;

import common.FileOpenCallback;

/**
 * Opens files downloaded by the web views of the handler's activity. Kind 3, file opening, is the
 * only kind there is.
 */
public final class MessageHandlerCallback extends FileOpenCallback {
    public MessageHandlerCallback(int kind, WebViewMessageHandler handler) {
        super(new FileOpener(handler.activity));
    }
}
