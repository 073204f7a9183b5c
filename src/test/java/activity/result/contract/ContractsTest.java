/*
 * Robolectric tests of two activity result contracts in this package. Each test builds a contract,
 * checks the intent createIntent produces, and feeds parseResult hand-made result intents to check
 * what a launcher would receive.
 */
package activity.result.contract;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ContractsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void startActivityForResultPassesIntentAndResultThrough() {
        StartActivityForResult contract = new StartActivityForResult();
        Intent intent = new Intent("x");
        Intent data = new Intent();

        // createIntent hands back the very same Intent object, not a copy.
        assertSame(intent, contract.createIntent(context, intent));
        ActivityResult result = contract.parseResult(Activity.RESULT_OK, data);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        assertSame(data, result.getData());
    }

    @Test
    public void requestMultiplePermissionsBuildsItsIntentAndReadsTheGrants() {
        RequestMultiplePermissions contract = new RequestMultiplePermissions();
        String[] permissions = {"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};

        Intent intent = contract.createIntent(context, permissions);
        assertEquals("androidx.activity.result.contract.action.REQUEST_PERMISSIONS", intent.getAction());
        assertArrayEquals(permissions, intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS"));

        Intent data = new Intent()
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", permissions)
                .putExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS",
                        new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // Grants are matched to permissions by position: CAMERA pairs with GRANTED and becomes
        // TRUE, RECORD_AUDIO pairs with DENIED and becomes FALSE.
        Map<String, Boolean> granted = contract.parseResult(Activity.RESULT_OK, data);
        assertEquals(Boolean.TRUE, granted.get("android.permission.CAMERA"));
        assertEquals(Boolean.FALSE, granted.get("android.permission.RECORD_AUDIO"));
        // A cancelled result gives an empty map even though the same data carries grant results.
        assertTrue(contract.parseResult(Activity.RESULT_CANCELED, data).isEmpty());
        // No synchronous answer here, so a request for these permissions always goes through the
        // launched intent.
        assertNull(contract.getSynchronousResult(context, permissions));
    }
}
