/*
 * Alarm receiver that, once the base battery check passes, starts MeshActivity in the server role
 * with its header hidden and the back stack cleared. Identical to the client receiver except for
 * the role extra.
 */
package de.dortevo.university.mobile.languageapplication.ui.mesh;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import de.dortevo.university.mobile.languageapplication.ui.common.IntentParameters;

public class MeshServerBroadcastReceiver extends MeshBroadcastReceiver
{
    @Override
    protected void openActivity(Context context)
    {
        Intent intent = new Intent(context, MeshActivity.class);
        intent.putExtra("role", "server");
        intent.putExtra("hideHeader", true);
        intent.setFlags(IntentParameters.CLEAR_BACK_STACK);

        ContextCompat.startActivity(context, intent, null);
    }
}
