package com.lanmetro.glidelib.svg;

/** A NAS model name, to be shown as that model's device icon. */
public class DeviceIconModelNameWrapper {
    private final String modelName;

    public DeviceIconModelNameWrapper(String modelName) {
        this.modelName = modelName;
    }

    public String getModelName() {
        return modelName;
    }
}
