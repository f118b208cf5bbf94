// Stand-in for the Facebook SDK's access token: it carries the signed-in user's id, name and
// email from the sign-in result.
package com.facebook;

import android.os.Bundle;

public class AccessToken {
    final Bundle user;

    public AccessToken(Bundle user) {
        this.user = user;
    }
}
