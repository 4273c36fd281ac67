/*
 * The host's resource lookup made to do what a phone does (the host, not rebuilt): Android's
 * getIdentifier takes a resource name with a leading '@' ("@drawable/name"), Robolectric's port
 * of the asset manager does not. Registered in src/test/resources/robolectric.properties.
 */
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Resources.class)
public class AtNameResources extends ShadowResources {
    @RealObject
    private Resources resources;

    @Implementation
    protected int getIdentifier(String name, String defType, String defPackage) {
        return reflector(ResourcesGetter.class, resources)
                .getIdentifier(name.startsWith("@") ? name.substring(1) : name, defType, defPackage);
    }

    @ForType(Resources.class)
    interface ResourcesGetter {
        @Direct
        int getIdentifier(String name, String defType, String defPackage);
    }
}
