/*
 * Holds a named smart folder and its list of apps, and can remove duplicate apps from that list in
 * place.
 */
package com.drabeza.movilelauncher.models.json;

import com.google.gson.annotations.SerializedName;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SmartFolderJson {
    @SerializedName("smartFolderName")
    private String smartFolderName;
    @SerializedName("smartFolderApps")
    private List<SmartFolderAppJson> smartFolderApps;

    public String getSmartFolderName() {
        return smartFolderName;
    }

    public void setSmartFolderName(String smartFolderName) {
        this.smartFolderName = smartFolderName;
    }

    public List<SmartFolderAppJson> getSmartFolderApps() {
        return smartFolderApps;
    }

    public void setSmartFolderApps(List<SmartFolderAppJson> smartFolderApps) {
        this.smartFolderApps = smartFolderApps;
    }

    public void clearRepeatedMembers() {
        // Removes duplicates through the equals and hashCode of SmartFolderAppJson. The list is
        // refilled in HashSet order, so the original order is lost. A null list throws
        // NullPointerException, and the list must support clear and addAll.
        Set<SmartFolderAppJson> hs = new HashSet<>();
        hs.addAll(smartFolderApps);
        smartFolderApps.clear();
        smartFolderApps.addAll(hs);
    }

}
