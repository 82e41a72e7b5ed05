package tv.garverio.feature.modules

import java.util.Objects
import tv.garverio.core.flows.InstallStep

public object `ModulesScreensKt$$ExternalSyntheticTypeSwitchClass1` {
    // Checks the cases from the start index on and returns the first one that matches.
    @JvmStatic
    public fun switchDispatch(obj: Any?, index: Int): Int {
        // index must be 0..3, or this throws IndexOutOfBoundsException; 3 skips every case and
        // yields -2.
        Objects.checkIndex(index, 4);
        // Null gives -1 before any type check.
        if (obj == null) {
            return -1;
        }
        if (index <= 0 && obj is InstallStep.Asking) {
            return 0;
        }
        if (index <= 1 && obj is InstallStep.Shown) {
            return 1;
        }
        if (index <= 2 && obj is InstallStep.Hidden) {
            return 2;
        }
        return -2;
    }
}
