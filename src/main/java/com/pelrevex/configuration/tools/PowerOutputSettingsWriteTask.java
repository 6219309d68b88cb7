package com.pelrevex.configuration.tools;

import com.pelrevex.configuration.model.settings.PowerOutputsSettings;

import java.util.concurrent.Callable;

/**
 * Holds the arguments for doWritePowerOutputSettings so the write can be submitted to an executor.
 * Field order must match that method's parameters.
 */
public final class PowerOutputSettingsWriteTask implements Callable {
    public final SettingsReaderWriter writer;
    public final boolean flag;
    public final PowerOutputsSettings settings;
    public final PowerOutputsSettings otherSettings;
    public final boolean flag1;
    public final boolean flag2;
    public final boolean flag3;
    public final boolean flag4;
    public final boolean flag5;
    public final boolean flag6;
    public final boolean flag7;

    public PowerOutputSettingsWriteTask(SettingsReaderWriter writer, boolean flag, PowerOutputsSettings settings, PowerOutputsSettings otherSettings, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7) {
        this.writer = writer;
        this.flag = flag;
        this.settings = settings;
        this.otherSettings = otherSettings;
        this.flag1 = flag1;
        this.flag2 = flag2;
        this.flag3 = flag3;
        this.flag4 = flag4;
        this.flag5 = flag5;
        this.flag6 = flag6;
        this.flag7 = flag7;
    }

    @Override
    public final Object call() throws Exception {
        // The result or exception reaches whoever calls call(), such as the Future.
        return writer.doWritePowerOutputSettings(flag, settings, otherSettings, flag1, flag2, flag3, flag4, flag5, flag6, flag7);
    }
}
