// Stand-in for pl.droidsonroids.gif.GifImageView (android-gif-drawable, whose native decoder
// cannot load on the JVM): an ImageView; a GifDrawable set on it animates itself.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
