/*
 * Properties dialog for a recorder bank: it gives the common properties dialog the
 * record_properties layout and does nothing extra in init.
 */
package net.pellaro.android.Views.Editor;

import net.pellaro.android.Models.Bank.ModelBank;
import net.pellaro.android.R;

public class RecorderPropertiesDialog extends CommonPropertiesDialog {

    public RecorderPropertiesDialog(CommonAct context, ModelBank bank) {
        super(context, bank);
    }

    @Override
    protected void init() {
    }
    
    @Override
    protected int getCustomLayout() {
        return R.layout.record_properties;
    }

    /**
     * Casts the stored context; this works only when the dialog was built with a RecorderAct.
     */
    public RecorderAct context() {
        return (RecorderAct) context;
    }

}
