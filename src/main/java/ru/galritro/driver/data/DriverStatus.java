/*
 * Lists driver statuses, each pairing a lowercase snake_case wire value with a Russian display
 * title. $ENTRIES is built once, when the class loads, by passing values() to ox.u, and getEntries
 * returns that same object.
 */
package ru.galritro.driver.data;

import unnamed.a40;
import unnamed.ox;

public enum DriverStatus {
    DRIVING("driving", "В пути"),
    STOPPED("stopped", "Стою"),
    SLEEPING("sleeping", "Сплю"),
    MEAL("meal", "Ем"),
    FUELING("fueling", "Заправляюсь"),
    UNLOADING("unloading", "На разгрузке"),
    TECH_PROBLEM("tech_problem", "Техпроблема");

    private static final a40 $ENTRIES = ox.u(values());

    /**
     * The string such as "tech_problem", kept separate from the title shown to the user.
     */
    private final String wireValue;

    private final String title;

    DriverStatus(String wireValue, String title) {
        this.wireValue = wireValue;
        this.title = title;
    }

    public static a40 getEntries() {
        return $ENTRIES;
    }

    public final String getWireValue() {
        return wireValue;
    }

    public final String getTitle() {
        return title;
    }
}
