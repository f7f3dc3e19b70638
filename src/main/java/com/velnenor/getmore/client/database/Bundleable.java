/*
 * Implemented by Banner: it turns a model into a Bundle and exposes the model's image value.
 */
package com.velnenor.getmore.client.database;

import android.os.Bundle;

public interface Bundleable {

    Bundle toBundle();

    String getImage();

}
