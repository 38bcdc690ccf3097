/*
 * Lists the driver statuses, pairing each with a lowercase wire string and a Russian display
 * title.
 */
package ru.galritro.driver.data

enum class DriverStatus(val wireValue: String, val title: String) {
    DRIVING("driving", "В пути"),
    STOPPED("stopped", "Стою"),
    SLEEPING("sleeping", "Сплю"),
    MEAL("meal", "Ем"),
    FUELING("fueling", "Заправляюсь"),
    UNLOADING("unloading", "На разгрузке"),
    TECH_PROBLEM("tech_problem", "Техпроблема"),
}
