/*
 * Alarm receiver that, once the base battery check passes, starts MeshActivity in the client role
 * with its header hidden and the back stack cleared. Identical to the server receiver except for
 * the role extra.
 */
package de.dortevo.university.mobile.languageapplication.ui.mesh;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import de.dortevo.university.mobile.languageapplication.ui.common.IntentParameters;

public class MeshClientBroadcastReceiver extends MeshBroadcastReceiver
{
    @Override
    protected void openActivity(Context context)
    {
        Intent intent = new Intent(context, MeshActivity.class);
        intent.putExtra("role", "client");
        intent.putExtra("hideHeader", true);
        intent.setFlags(IntentParameters.CLEAR_BACK_STACK);

        ContextCompat.startActivity(context, intent, null);
    }
}
