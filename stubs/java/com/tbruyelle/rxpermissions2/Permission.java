// Stand-in for com.tbruyelle.rxpermissions2.Permission (RxPermissions library): the answer for one permission.
package com.tbruyelle.rxpermissions2;

import java.util.List;

public class Permission {
    public final String name;
    public final boolean granted;
    public final boolean shouldShowRequestPermissionRationale;

    public Permission(String name, boolean granted, boolean shouldShowRequestPermissionRationale) {
        this.name = name;
        this.granted = granted;
        this.shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale;
    }

    /** The answers for several permissions as one: granted if all are, rationale if any asks for it. */
    public Permission(List<Permission> permissions) {
        StringBuilder names = new StringBuilder();
        boolean allGranted = true;
        boolean anyRationale = false;
        for (Permission p : permissions) {
            names.append(names.length() == 0 ? "" : ", ").append(p.name);
            allGranted &= p.granted;
            anyRationale |= p.shouldShowRequestPermissionRationale;
        }
        this.name = names.toString();
        this.granted = allGranted;
        this.shouldShowRequestPermissionRationale = anyRationale;
    }
}
