/*
 * Wraps the station list under the JSON key radio, and the field name matches that key so the
 * parser can fill it.
 */
package ru.alrania.caucasusradios.models;

import java.util.List;

/**
 * Root of assets/radios.json: {"radio": [ ... ]}.
 */
public class RadioList {
    private List<Radio> radio;

    public List<Radio> getRadio() {
        return radio;
    }
}
