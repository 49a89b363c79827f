// Stand-in for a Firebase Messaging intent request (R8-renamed); compile-only.
package messaging;

import android.content.Intent;

import app.completion.CompletionCallback;

public class IntentRequest {
    public Intent intent;
    public CompletionCallback completion;
}
