/*
 * Gives models a toString that renders their fields as pretty-printed JSON.
 */
package com.zalrevik;

public class JsonModel {

    @Override
    public String toString() {
        return ManifestConfig.gson.toJson(this);
    }
}
