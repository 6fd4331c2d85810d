/*
 * Holds embedded images as Base64 text and turns each one into a BitmapDrawable on first request.
 * decodeImage decodes the string, reads the bytes as an image stream, and sets a target density
 * based on the screen's horizontal dpi. The result is kept in the constant's field and returned on
 * every later call. Because each enum constant is a single instance, that cached drawable is
 * shared by every caller, such as CloseButton, which reads its bitmap and scales it.
 */
package com.tordetec.appsponsorsdk.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.tordetec.appsponsorsdk.utils.Base64;
import com.tordetec.appsponsorsdk.utils.Dips;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Only one constant exists. Any added constant supplies its own encoded text and gets its own
 * separate cache.
 */
public enum Drawables {
    CLOSE_BUTTON_SMALL("iVBORw0KGgoAAAANSUhEUgAAACgAAAAoCAYAAACM/rhtAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAAyRpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuMy1jMDExIDY2LjE0NTY2MSwgMjAxMi8wMi8wNi0xNDo1NjoyNyAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvIiB4bWxuczp4bXBNTT0iaHR0cDovL25zLmFkb2JlLmNvbS94YXAvMS4wL21tLyIgeG1sbnM6c3RSZWY9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9zVHlwZS9SZXNvdXJjZVJlZiMiIHhtcDpDcmVhdG9yVG9vbD0iQWRvYmUgUGhvdG9zaG9wIENTNiAoTWFjaW50b3NoKSIgeG1wTU06SW5zdGFuY2VJRD0ieG1wLmlpZDo2NTBCQUEzNEZEQkExMUUyOUE4ODlBQTUwOTNBNjM2OCIgeG1wTU06RG9jdW1lbnRJRD0ieG1wLmRpZDo2NTBCQUEzNUZEQkExMUUyOUE4ODlBQTUwOTNBNjM2OCI+IDx4bXBNTTpEZXJpdmVkRnJvbSBzdFJlZjppbnN0YW5jZUlEPSJ4bXAuaWlkOkZFMkVGNUVCRkRCMzExRTI5QTg4OUFBNTA5M0E2MzY4IiBzdFJlZjpkb2N1bWVudElEPSJ4bXAuZGlkOkZFMkVGNUVDRkRCMzExRTI5QTg4OUFBNTA5M0E2MzY4Ii8+IDwvcmRmOkRlc2NyaXB0aW9uPiA8L3JkZjpSREY+IDwveDp4bXBtZXRhPiA8P3hwYWNrZXQgZW5kPSJyIj8+nWvc9QAACK1JREFUeNqsWWlMFVcUPvBYVBZRFEVlB5UWRQWqgKBRo7ZJa/qjbUza9Iem/jB1N4aKMVUxMTFpUttYkzZtGqOJmlj/uKUL4hL3asSlgqC4g7ggIsrW77vOmQzj44HCTU7uvJm7fPcs3zkzz0/evPlZEgZJDgoKSvD39+/P335+fgEc0NbW1gR52traWtvU1FSGW5WQBkjr22zW1RYECSGo0NDQ3D59+ozp27fvOPRJISEhfcLCwiQgwOCT5uZmefLkiTQ0NNRDLj969Ogc+rPPnz8/hsdVkGeQpp4CyDHhkNGRkZGfDBw48ANIUnR0tAwZMkT69+8vACzQpECDZgI0J9Cc1NfXS01Njdy9e1fu3LnT9ODBgwr83gPAuzGs1ALa1h2AfB4fHh7++eDBg78YNmxYSkJCgsTFxUlUVJQEBwcbgYkNKGfjvZaWFnnx4oWR6upquX79ulRWVkpVVVXpvXv3foFWd2LoXV+m9wUwmFqDllbGx8fPorZSUlKM1hQQ/MzuqT32ZlHrmj3Hak/At2/flqtXr5r+xo0b2+7fv78BU65AXr4JwBAsmA9gRdDWWGhOEhMTpVevXvLy5UvpTqMrPHv2TCoqKgxIaLQEGi3Eo1OQxq4ADMKJ85KTk3+MjY0dMWjQIBk6dKjRAjXQE43BxLVu3bol0CBBnoH5v8aj0+7gcQP0h7wLYJuTkpJyIyIiBAHh1ce62zwej4l2BI48fPiQZt+PYFqAR9ecPulxgY0BoLUA9z5pA/RhOzqjkkITU/T3m4hzHtdUi/DwoKtkmD4QVHTGiu7XAIZj0JwRI0YsdNIGF+VJ6fSIOkMb7KlV3uNmfN6REATH1NbWGk1xDrWnQJ1BBh/PwLhrmGMHjcfhd5kIiCJwXYSC4wLcQMGRz6ZMmSIxMTFy8eJFG6QCcQs3Zw9KkZEjR0p2dracPn3a3KMf6uGs7MP1/PAsHiR/GLdqqNwAjVr426cAF8fTKSWo37GnBqZOnSoFBQVmMZqouLhY6KfcTCnG9heLajiP9FRYWCjwbcObW7duNc94rdqjcB24WBrmzALJl2OZOs+rtfzSwW/fICtEcJBGrPJcXV2dOf3GjRsN1XDh8ePHk3CNJjmHB+N4Fc6nO8BlZM2aNUKCZ5swYYI8fvxYzp07J4GBgbb2NAtZlouEFg/gZy2j1h8bTkZQxOkg1Z4KGzmL2UAb8rCsWLFCJk+ebDakr+qBOJ/ROXz4cFm1apWAsux5fMZsogdx7mOZmWunws3yiJcajISZvkLqeoda0BO5yRW5VA4dOiS5ubnGrGwIKhk3bpx5duXKFTOOGxBwamqq0Rx9TxstMX/+fDlx4oTJ4c7mBEylYWx1Y2Pjn0Q0CuDmIXIHOAG6hZTDIDl69KhkZmYK/PWV8+I+zYa0JaWlpfL06VNJS0uTdevWtdMcfXH58uVy/PhxIfmrxtyi90E3TVjrH2DyZGOzL3v37h3o9iO3T1Fj9DtqICsrywZJn+TvsrIy46NucCy9li5dKocPHzbg1L87EkY2/DAY84o9cPC8AQMGfKxVia+JPB0OYvzx7NmzkpOTY5ub99PT0yUvL6+dWVlyLV68WEpKSkxW6shCKuqnYIkguMoBAsyHJmaoeZ1O603U95hHaS5Gs/oTA0dBqFmXLFkiR44cESihS+trkCHoPIxkf0RusPNBZ2Kp34Chz9HpGZXuxopl2bJlcvDgQenXr589tyt7OIqSoIC2V83cVJrpSuNm5DHmbGrUW1mFQtf4JKLRfh3oSnNai0HyHjaZoQv48g+nEzOTMDCKiopM6vNWrfA5yfrSpUtmQ2eh60u0QAHV/OGB1kaBKj7sDKCejOBAAcb3yHOofGxQJGfmXZpUfZUUxHvMONxYmcIXUI7DHs2gmR2MjAREIAEGqol9aY7mIrjVq1ebHKuNoOfNmyfbt2+X/Px8GyRNTDJnYUpNcnNfbKGxgPWq4cfbCDAE/jIJNBPVGTgKMwk1xzTmpJIFCxaYgGA6PH/+vEyaNMn4oGoyIyPDRPXly5dtf/cFENo7D2X8SoANGJyFk6Z1pEElVvLe2rVr25mVaY1UsnfvXhMw5EO+vZEnnRSkGYcHYFrkYb2B1PoR/rcPY3YSIL8CxECLM6h6N0ClB9aBGzZsaBcQpBKS8J49ewwAncvoZla5cOGCAaUgae6JEyeawpUU5awFnYUDNNcEq/yEe2eIqBUDi3GzXM3o5ER9CWdjmnL63KJFi2T37t1mYz2MziHgY8eOycKFC+XmzZv2PJqbB2D1495HlYG1S3HNorVNK+rn2CAKE3PcWlQz0Hf4Pjtz5kzznASt4LzlcK5DLiSJs/abNm2a+QKxfv162bRpk136u/2P9ALt/YDrv7HNC2VmckwGFvgdJx/OiVrluvKjzJ992iy0a9cuowl9MXeXaO6sMn36dBNYW7ZssXO6s7RTDWLsSchc3LrEbZ2pIwybzUHkfad1nTuzqANrua6H6Egm4OF0Ta7vrgWt/NuM4JiL3ztoVfdbHYOlCotFQ4OjnKdzmluzhLvQ7KxCUXD6/uKmFfoeXsw24/pnVmjeXjuNNTCgHBNHA0SM03RukF0F5wTpphVnkYLA2A8Nfotht9qlTBdArvSI76VYIB2njvamyZ4QBWdlpxK4QIH1EanFF0CxBtQA5L80N0Cm9DRIF7gd0NxK63vhax81PR1VU5B7WOQEhC/1Y7Cw/9uYtqNUBnD10Nr36NdjyfKOvrh6fAUfzY0FT2ERLsDsH+vWpq/m7WUI4Fqhsb8Abh1+/4Zh991mfZtv1CStRJj7I0ThZ+iTIKHOl20nqTtzutIMruvQ/4fDbkO/D7dvePse2J2P6B7rI/ogAJgAgJmQsbimj4biurdaBGCaIeSxJ+jL6M/oT0FOWt9cGnxp7W0Buv+GINsOYz3J9yUADbE0TbU1AAxBPIRch9yxfOyNPzL+L8AAU67TcdcXQs8AAAAASUVORK5CYII=");

    /**
     * The Base64 text given to the constructor. It never changes and is read only while the cache
     * is empty.
     */
    private final String encodedString;
    /**
     * Null until the first decodeImage call, then kept for the life of the process, whatever
     * context later callers pass.
     */
    private BitmapDrawable cachedImage;

    Drawables(String encodedString) {
        this.encodedString = encodedString;
    }

    /**
     * Every call after the first returns the same drawable object, so a caller that changes it,
     * such as its bounds or alpha, changes it for every other user too.
     */
    public BitmapDrawable decodeImage(Context context) {
        // Decoding happens once. Only the first call's context matters, so its display metrics set
        // the density for everyone.
        if (cachedImage == null) {
            // The xdpi value is passed through Dips.asIntPixels and used as the target density.
            // This changes the drawable's intrinsic width and height but not the pixel size of its
            // bitmap.
            final int targetDensity = Dips.asIntPixels(context.getResources().getDisplayMetrics().xdpi, context);
            // Flag 0 is passed to Base64.decode, and the bytes feed an in-memory stream, so no
            // file or network access is involved.
            byte[] decodeBytes = Base64.decode(encodedString, 0);
            InputStream inputStream = new ByteArrayInputStream(decodeBytes);

            // The bitmap is read from the stream before the target density is set, so setting it
            // afterwards changes the reported size without rescaling the pixels.
            cachedImage = new BitmapDrawable(inputStream);
            cachedImage.setTargetDensity(targetDensity);
        }

        return cachedImage;
    }
}
