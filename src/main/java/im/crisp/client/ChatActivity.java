/*
 * Hosts the chat screen: it draws the window edge to edge and requires a configured website ID. It
 * pads the chat container by hand for the system bars and keyboard, and adds a ChatFragment only
 * on a fresh start. A network callback is active between onStart and onStop, and the activity
 * registers with ActivityTracker after each resume.
 */
package im.crisp.client;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentTransaction;

import im.crisp.client.internal.chat.ChatFragment;
import im.crisp.client.internal.network.NetworkUtils;
import im.crisp.client.internal.util.ActivityTracker;
import im.crisp.client.internal.util.ThemeColors;

import org.junit.Assert;

public final class ChatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Turning off system-window fitting makes the layout draw behind the system bars, so the
        // insets listener below has to pad the content itself.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        super.onCreate(savedInstanceState);
        // Throws an AssertionError with this message if Crisp.configure has not yet set a website
        // ID.
        Assert.assertNotNull(
                "Crisp ChatBox SDK has not been configured yet. Please make sure to call Crisp.configure(String websiteID) first!",
                Crisp.getWebsiteId());
        setTheme(ThemeColors.getThemeResId());
        setContentView(R.layout.crisp_activity_chat);

        // Apply window insets manually
        FrameLayout chatContent = findViewById(R.id.crisp_content_chat);
        ViewCompat.setOnApplyWindowInsetsListener(chatContent, (v, windowInsets) -> {
            Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
            boolean keyboardVisible = windowInsets.isVisible(WindowInsetsCompat.Type.ime());

            // Bottom padding uses the keyboard height while the keyboard shows, otherwise the
            // navigation bar height.
            v.setPadding(
                    systemBars.left,
                    0, // no top inset
                    systemBars.right,
                    keyboardVisible ? ime.bottom : systemBars.bottom);
            // Returning the insets unconsumed lets child views still receive them.
            return windowInsets;
        });

        // On recreation the fragment manager restores the existing ChatFragment, so adding one
        // only on a fresh start avoids a duplicate.
        if (savedInstanceState == null) {
            addChatFragment();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        NetworkUtils.registerNetworkCallback(getApplicationContext());
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        ActivityTracker.getInstance().register(this);
    }

    @Override
    protected void onStop() {
        NetworkUtils.unregisterNetworkCallback(getApplicationContext());
        super.onStop();
    }

    /**
     * Called when the activity is closing.
     */
    @Override
    protected void onDestroy() {
        // While the socket was connected, configure, setTokenID and resetChatSession were
        // deferred. They are applied here, when the chat screen goes away, and not when it is
        // only recreated, as on a rotation.
        if (isFinishing()) {
            Crisp.applyPendingConfiguration();
        }
        super.onDestroy();
    }

    private void addChatFragment() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        ChatFragment chatFragment = new ChatFragment();
        fragmentTransaction.add(R.id.crisp_fragment_chat_placeholder, chatFragment);
        fragmentTransaction.commit();
    }

}
