package com.wellebex.gmubase.manager;

/**
 * One registered GMU template: the class that opens it.
 */
public class TemplateItem {
    private final String mClassname;

    /**
     * Package-private, so items are made within this package, as TemplateList does.
     */
    TemplateItem(String classname) {
        mClassname = classname;
    }

    public String getClassname() {
        return mClassname;
    }
}
