/*
 * Hooks the game shell up for push notifications, supplying the launcher icon and this activity
 * class, and sets the app title.
 */
package app.ember;

import com.ember.common.R;
import com.telrobex.app.GameActivity;
import com.telrobex.app.PushNotificationReceiver;

public class MainActivity extends GameActivity
{
    public static class PushHandler extends PushNotificationReceiver
    {
        @Override
        public int getIconId() { return R.drawable.ic_launcher; }
        
        @Override
        public Class<?> getActivityClass() { return MainActivity.class; }
    }

    static
    {
        // Runs once when the class loads, so the handler is registered before any MainActivity
        // exists.
        GameActivity.PushHandler = PushHandler.class;
    }
    
    @Override
    public String getAppTitle()
    {
        return "Bingo Cats";
    }
}
