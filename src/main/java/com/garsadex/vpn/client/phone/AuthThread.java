/*
 * Runs the task's request with the first bundle passed to the task, while AuthTask polls this
 * thread until it ends.
 */
package com.garsadex.vpn.client.phone;

import android.os.Bundle;

class AuthThread extends Thread
{
    final AuthTask task;

    final Bundle[] bundles;

    AuthThread(AuthTask task, Bundle[] bundles)
    {
        this.task = task;
        this.bundles = bundles;
    }

    @Override
    public void run()
    {
        task.request.authenticate(bundles[0]);
    }
}

// Used for doing auth.
