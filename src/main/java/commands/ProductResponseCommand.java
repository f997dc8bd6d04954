/*
 * Reads the productInfo extra at once, then hands that string to PlatformUtils.onProductsLoaded on
 * the GL thread. Holding it in a final local lets the Runnable capture it.
 */
package commands;

import android.content.Context;
import android.content.Intent;

import com.quaratra.griffin.GameActivity;
import com.quaratra.griffin.PlatformUtils;

public class ProductResponseCommand implements CommandHandler {

    public void execute(GameActivity activity, Context context, Intent intent) {
        final String productInfo = intent.getStringExtra("productInfo");
        PlatformUtils.runOnGLThread(new Runnable() {
            public void run() {
                PlatformUtils.onProductsLoaded(productInfo);
            }
        });
    }
}
