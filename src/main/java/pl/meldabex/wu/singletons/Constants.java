/*
 * Collects app-wide constants: timing values, map tile geometry, JSON keys into the backend data,
 * the entity classes that form the SQLite schema, and per-floor map sizes. It extends
 * ClientSpecificConstants, so those client values are also reachable through Constants. Globals
 * reads the JSON keys, DATABASE_TABLES and MAP_DIMENSIONS from here.
 */
package pl.meldabex.wu.singletons;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Constants extends ClientSpecificConstants{

    public static final String TAG = "wu";

    public static final long SPLASH_TIME = 3000;

    public static final String DEFAULT_LANGUAGE = "pl";

    /**
     * Czas (w milisekundach), po którym połączenie nie odpowiada
     */
    public static int CONNECTION_TIMEOUT = 30000;

    /**
     * Czas (w milisekundach), po którym zakłada się, że nie ma postępu
     * w komunikacji serwer-klient
     */
    public static int SOCKET_TIMEOUT = 30000;

    /**
     * Not final, unlike the string keys, so any code can change the tile size at run time. The
     * default map size is an exact multiple of it: 2560 / 512 = 5 tiles per side.
     */
    public static int TILE_HEIGHT = 512;
    public static int TILE_WIDTH = 512;

    /**
     * Fallback used by Globals.getMapSize for floors missing from MAP_DIMENSIONS.
     */
    public static int DEFAULT_MAP_WIDTH = 2560;
    public static int DEFAULT_MAP_HEIGHT = 2560;

    public static final String JSON_API_LOGIN_USER_STUD = "stud";
    public static final String JSON_API_LOGIN_USER_PRAC = "prac";

    /**
     * Globals reads the two personal data keys, the payment key and the academic year key from the
     * stored JSON database. A missing or null key makes the matching getter there return null.
     */
    public static final String JSON_KEY_STUDENT_PERSONAL_DATA = "dane_personalne_stud";
    public static final String JSON_KEY_TEACHER_PERSONAL_DATA = "dane_personalne_prac";
    public static final String JSON_KEY_PAYMENT_DATA = "dane_finansowe";
    public static final String JSON_KEY_ACADEMIC_YEAR = "rok_akademicki";
    public static final String JSON_KEY_TIMETABLE = "plan_zajec";
    public static final String JSON_KEY_SUBJECTS_SELECT = "wybor_przedmiotow";
    public static final String JSON_KEY_GAME = "gry";
    public static final String JSON_KEY_GAME_STAGE = "Etapy";
    public static final String JSON_KEY_ASSESSMENT = "oceny";
    public static final String JSON_KEY_NEWS = "ogloszenia";
    public static final String JSON_KEY_BUILDINGS = "budynki";
    public static final String JSON_KEY_BUILDING_FLOOR = "pietra";
    public static final String JSON_KEY_INFOS = "informacje";
    public static final String JSON_KEY_ROOMS = "sale";

    public static final String JSON_KEY_BALANCE = "saldo";

    public static final String JSON_KEY_TERMS = "semestry";
    public static final String JSON_KEY_TEACHERSTERMS = "pracownik_tok";
    public static final String JSON_KEY_ASSESSMENT_TERMS = "terminy_oceny";
    public static final String JSON_KEY_TEACHERGROUPS = "grupy_prac";
    public static final String JSON_KEY_TEACHERS_ASSESSEMENT = "oceny_prac";

    public static final String JSON_KEY_ACCOUNT_NUMBER = "numer_konta";
    public static final String JSON_KEY_SUB_ACCOUNT_NUMBER = "numer_subkonta";

    public static final String JSON_KEY_BANK_NAME = "nazwa_banku";
    public static final String JSON_KEY_TOTAL_BALANCE = "saldo_calkowite";
    public static final String JSON_KEY_TOTAL_BALANCE_PLUS_INTEREST = "saldo_calkowite_z_odsetkami";
    public static final String JSON_KEY_UNSETTLED_PAYMENTS = "wplaty_nierozliczone";

    public static final String JSON_KEY_ASSESSMENT_DATA = "dane";

    /**
     * Globals passes this array to SQLiteHelper when the database is first opened and to each
     * SQLiteHandler it creates, so an entity class listed here takes part in both.
     */
    public static final Class<?>[] DATABASE_TABLES = new Class<?>[] {
        pl.meldabex.wu.data.entities.FieldOfStudy.class,
        pl.meldabex.wu.data.entities.StudentTimetable.class,
        pl.meldabex.wu.data.entities.Game.class,
        pl.meldabex.wu.data.entities.GameStage.class,
        pl.meldabex.wu.data.entities.StudentGame.class,
        pl.meldabex.wu.data.entities.Term.class,
        pl.meldabex.wu.data.entities.TeacherTerm.class,
        pl.meldabex.wu.data.entities.TeacherGroup.class,
        pl.meldabex.wu.data.entities.Assessment.class,
        pl.meldabex.wu.data.entities.TeacherAssessment.class,
        pl.meldabex.wu.data.entities.News.class,
        pl.meldabex.wu.data.entities.Building.class,
        pl.meldabex.wu.data.entities.BuildingFloor.class,
        pl.meldabex.wu.data.entities.Information.class,
        pl.meldabex.wu.data.entities.Room.class,
        pl.meldabex.wu.data.entities.StudentTermGrade.class,
        pl.meldabex.wu.data.entities.TeacherTermGrade.class,
        pl.meldabex.wu.data.entities.TeacherCourse.class
    };

    /**
     * Keyed by floor id as a decimal string, matching String.valueOf(floorId) in
     * Globals.getMapSize.
     */
    public static final Map<String, MapSize> MAP_DIMENSIONS;
    static {
        // Filled in a temporary map, then wrapped read-only, so put calls on MAP_DIMENSIONS throw
        // UnsupportedOperationException. All three entries equal the default size.
        Map<String, MapSize> map = new HashMap<String, MapSize>();
        map.put("1", new MapSize(2560, 2560));
        map.put("2", new MapSize(2560, 2560));
        map.put("3", new MapSize(2560, 2560));

        MAP_DIMENSIONS = Collections.unmodifiableMap(map);
    }
}
