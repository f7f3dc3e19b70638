/*
 * Holds the display data for a banner. The data comes either from a Bundle (fromBundle) or from a
 * server Result whose text fields are rendered with condition data through a TemplateParser
 * (fromData), and toBundle writes it back out. Both factories go through the private constructor,
 * which passes title and description through ValueUtils.requireNonEmpty and the optional strings
 * through ValueUtils.emptyToNull. The nested Toggle and Action use their own fromBundle, fromData
 * and toBundle. toBundle writes Banner's own values under the same keys that fromBundle reads, so
 * a round trip keeps them.
 */
package com.velnenor.getmore.client.database;

import android.os.Bundle;

import com.velnenor.getmore.client.intelligence.template.TemplateException;
import com.velnenor.getmore.client.intelligence.template.TemplateParser;
import com.velnenor.getmore.client.util.ValueUtils;
import com.velnenor.getmore.sync.request.Result;

import java.io.IOException;

public class Banner implements Bundleable {

    /**
     * Banner title.
     */
    public final String title;

    /**
     * Banner body text.
     */
    public final String description;

    /**
     * Additional text. Optional.
     */
    public final String subDescription;

    /**
     * Banner image content. Nullable.
     */
    public final String image;

    /**
     * Animated image. Nullable.
     */
    public final String animation;

    /**
     * Context action.
     */
    public final Action positive;

    /**
     * Optional switch. It is null when the source bundle has no "toggle" entry or the source
     * record has no toggle, because Toggle's factories return null for null input; toBundle then
     * leaves the key out.
     */
    public final Toggle toggle;

    /**
     * positive and toggle are stored as given, so either may be null. Any IOException from the
     * ValueUtils calls passes on through both factories.
     */
    private Banner(String title, String description, String subDescription,
                   String image, String animation, Action positive, Toggle toggle) throws IOException {
        this.title = ValueUtils.requireNonEmpty("title", title);
        this.description = ValueUtils.requireNonEmpty("description", description);
        this.subDescription = ValueUtils.emptyToNull(subDescription);
        this.image = ValueUtils.emptyToNull(image);
        this.animation = ValueUtils.emptyToNull(animation);
        this.positive = positive;
        this.toggle = toggle;
    }

    public static Banner fromBundle(Bundle bundle) throws IOException {
        // A null bundle gives a null banner. A missing nested "toggle" bundle gives a null toggle,
        // while "positive" gets whatever Action.fromBundle returns for a possibly null bundle.
        if (bundle == null) return null;

        final String title = bundle.getString("title");
        final String description = bundle.getString("description");
        final String subDescription = bundle.getString("subDescription");
        final String imageURL = bundle.getString("image");
        final String animation = bundle.getString("animation");
        final Toggle toggle = Toggle.fromBundle(bundle.getBundle("toggle"));
        final Action positive = Action.fromBundle(bundle.getBundle("positive"));

        return new Banner(title, description, subDescription, imageURL, animation, positive, toggle);
    }

    /**
     * Returns null for a null record. Image and animation are passed without rendering, while the
     * text fields are rendered with the condition data.
     */
    public static Banner fromData(Result banner, TemplateParser parser, String conditionData)
            throws TemplateException, IOException {
        // Title, description and subDescription are rendered before the constructor applies its
        // checks, so the checks see the rendered text rather than the template; image and
        // animation are stored unrendered.
        return banner == null? null : new Banner(
                parser.render(banner.title, conditionData),
                parser.render(banner.description, conditionData),
                parser.render(banner.subDescription, conditionData),
                banner.image,
                banner.animation,
                Action.fromData(banner.positive, parser, conditionData),
                Toggle.fromData(banner.toggle, parser, conditionData)
        );
    }

    @Override
    public Bundle toBundle() {
        // Null strings are stored as null entries. Nested bundles are added only when present, so
        // fromBundle later gets null from getBundle for them and rebuilds a null toggle.
        Bundle data = new Bundle();
        data.putString("title", title);
        data.putString("description", description);
        data.putString("subDescription", subDescription);
        data.putString("image", image);
        data.putString("animation", animation);

        if (positive != null) {
            data.putBundle("positive", positive.toBundle());
        }

        if (toggle != null) {
            data.putBundle("toggle", toggle.toBundle());
        }

        return data;
    }

    /**
     * Returns the raw image value, which fromData never renders; it is null when the source was
     * empty.
     */
    @Override
    public String getImage() {
        return image;
    }

}
