/*
 * Tells whether the device's current default time zone is one of a fixed set of Latin American
 * Spanish zone IDs. The comparison is done in upper case, so the case of the zone ID does not
 * matter.
 */
package de.dortevo.university.mobile.languageapplication.management

import java.util.Calendar
import java.util.Locale

class TimeZoneManager {

    /**
     * Entries are stored in upper case to match the uppercase conversion in isLatinAmericaZone; an
     * entry written in lower case here would never match.
     */
    private val latinAmericaSpanishTimeZoneIds = listOf(
        "AMERICA/ARGENTINA/BUENOS_AIRES",
        "AMERICA/ARGENTINA/CATAMARCA",
        "AMERICA/ARGENTINA/COMODRIVADAVIA",
        "AMERICA/ARGENTINA/CORDOBA",
        "AMERICA/ARGENTINA/JUJUY",
        "AMERICA/ARGENTINA/LA_RIOJA",
        "AMERICA/ARGENTINA/MENDOZA",
        "AMERICA/ARGENTINA/RIO_GALLEGOS",
        "AMERICA/ARGENTINA/SALTA",
        "AMERICA/ARGENTINA/SAN_JUAN",
        "AMERICA/ARGENTINA/SAN_LUIS",
        "AMERICA/ARGENTINA/TUCUMAN",
        "AMERICA/ARGENTINA/USHUAIA",
        "AMERICA/ARUBA",
        "AMERICA/BELIZE",
        "AMERICA/CANCUN",
        "AMERICA/HAVANA",
        "AMERICA/MATAMOROS",
        "AMERICA/MERIDA",
        "AMERICA/MONTERREY",
        "AMERICA/PUERTO_RICO",
        "AMERICA/PUNTA_ARENAS",
        "AMERICA/TIJUANA",
        "AMERICA/ASUNCION",
        "AMERICA/BOGOTA",
        "AMERICA/CIUDAD_JUAREZ",
        "AMERICA/CHIHUAHUA",
        "AMERICA/COSTA_RICA",
        "AMERICA/CARACAS",
        "AMERICA/SANTO_DOMINGO",
        "AMERICA/EL_SALVADOR",
        "AMERICA/GUATEMALA",
        "AMERICA/GUAYAQUIL",
        "AMERICA/LA_PAZ",
        "AMERICA/LIMA",
        "AMERICA/MANAGUA",
        "AMERICA/MEXICO_CITY",
        "AMERICA/MONTEVIDEO",
        "AMERICA/PANAMA",
        "AMERICA/SANTIAGO",
        "AMERICA/TEGUCIGALPA",
        "CHILE/CONTINENTAL",
        "CHILE/EASTERISLAND",
        "CUBA",
        "MEXICO/BAJANORTE",
        "MEXICO/BAJASUR",
        "MEXICO/GENERAL",
        "PACIFIC/GALAPAGOS",
    )

    /**
     * Calendar.getInstance() takes the default time zone at call time, so a changed zone shows up
     * on the next call. For example, America/Bogota becomes AMERICA/BOGOTA and matches.
     */
    fun isLatinAmericaZone() =
        latinAmericaSpanishTimeZoneIds.contains(Calendar.getInstance().timeZone.id.uppercase(Locale.ROOT))
}
