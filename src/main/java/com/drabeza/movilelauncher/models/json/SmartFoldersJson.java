/*
 * Wraps the list of smart folders kept under the smartFolders key.
 */
package com.drabeza.movilelauncher.models.json;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SmartFoldersJson {
    @SerializedName("smartFolders")
    private List<SmartFolderJson> smartFolderList;


    /**
     * Starts the list empty so it is never null at first, although the setter can later replace it
     * with null.
     */
    public SmartFoldersJson () {
        smartFolderList = new ArrayList<>();
    }

    public List<SmartFolderJson> getSmartFolderList() {
        return smartFolderList;
    }

    public void setSmartFolderList(List<SmartFolderJson> smartFolderList) {
        this.smartFolderList = smartFolderList;
    }
}
