/*
 * Alarm receiver for the client role: when the battery check passes, it opens MeshActivity as
 * client with the header hidden.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachermeshsettings;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import de.dortevo.university.mobile.languageapplication.ui.common.IntentParameters;
import de.dortevo.university.mobile.languageapplication.ui.mesh.MeshActivity;

public class MeshClientBroadcastReceiver extends MeshBroadcastReceiver {
    @Override
    protected void openActivity(final Context context) {
        Intent meshIntent = new Intent(context, MeshActivity.class);
        meshIntent.putExtra("role", "client");
        meshIntent.putExtra("hideHeader", true);
        // setFlags replaces every flag on the intent rather than adding to them.
        meshIntent.setFlags(IntentParameters.CLEAR_BACK_STACK);
        ContextCompat.startActivity(context, meshIntent, null);
    }
}
