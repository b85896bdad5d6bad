/*
 * Single no-argument callback used to report a click.
 */
package com.fenberio.installer.interfaces;

public interface OnSpanClickListener {
    void onClick();
}
