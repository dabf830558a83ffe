/*
 * A Glide model loader factory that maps a model-name wrapper to the IconData that the device-icon
 * lookup returns for that name. Loading is then left to whatever loader Glide has for IconData to
 * InputStream.
 */
package com.lanmetro.glidelib.svg;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.zendavel.deviceicon.QnapDeviceIcon;
import com.zendavel.deviceicon.imp.IconData;

import java.io.InputStream;

/** Loads a model's device icon: looks up its IconData in the device-icon service, then loads that. */
public class DeviceIconModelLoaderFactory implements ModelLoaderFactory<DeviceIconModelNameWrapper, InputStream> {
    @Override
    public ModelLoader<DeviceIconModelNameWrapper, InputStream> build(MultiModelLoaderFactory multiFactory) {
        // Taken from Glide's registry on each build call, so a loader for IconData to InputStream
        // must be registered.
        final ModelLoader<IconData, InputStream> iconLoader = multiFactory.build(IconData.class, InputStream.class);
        return new ModelLoader<DeviceIconModelNameWrapper, InputStream>() {
            @Override
            public LoadData<InputStream> buildLoadData(DeviceIconModelNameWrapper model, int width, int height, Options options) {
                return iconLoader.buildLoadData(QnapDeviceIcon.getIconData(model.getModelName()), width, height, options);
            }

            @Override
            public boolean handles(DeviceIconModelNameWrapper model) {
                // The lookup is repeated here because Glide asks handles before buildLoadData. A
                // name with no icon data makes Glide skip this loader instead of passing null on.
                IconData data = QnapDeviceIcon.getIconData(model.getModelName());
                return data != null && iconLoader.handles(data);
            }
        };
    }

    @Override
    public void teardown() {
    }
}
