/*
 * Standalone program, separate from the running app, that declares the greenDAO schema and
 * generates its classes. The schema has three entities: bound devices keyed by MAC, location
 * records, and silent periods. Changing the schema means rerunning this program.
 */
package com.fenvitor.beaglepro;

import de.greenrobot.daogenerator.DaoGenerator;
import de.greenrobot.daogenerator.Entity;
import de.greenrobot.daogenerator.Schema;

public class DaoGen {
  /**
   * Writes the greenDAO classes of com.fenvitor.beaglepro.greendao (DaoMaster, DaoSession, the
   * entities and their DAOs) into the source folder argv[0], by default "src/main/java".
   */
  public static void main(String[] argv) throws Exception {
    // Schema version 1; the app opens the database with DevOpenHelper, so raising this number
    // wipes existing tables on the next launch.
    Schema schema = new Schema(1, "com.fenvitor.beaglepro.greendao");

    Entity beagle = schema.addEntity("Beagle");
    beagle.implementsSerializable();
    // The MAC address is the primary key, so each device has at most one Beagle row.
    beagle.addStringProperty("mac").primaryKey().notNull();
    beagle.addStringProperty("alias");
    beagle.addStringProperty("iconPath");
    beagle.addIntProperty("mode");
    beagle.addIntProperty("updateStatus");
    // notNull properties become primitive fields in the generated entity, while nullable ones use
    // wrapper types that can be null.
    beagle.addIntProperty("lostStatus").notNull();
    beagle.addBooleanProperty("phoneAlarm");
    beagle.addBooleanProperty("tetherBeep");
    beagle.addBooleanProperty("findLight");
    beagle.addBooleanProperty("location");

    Entity loc = schema.addEntity("LocInfo");
    // Adds a Long "id" primary key; LocInfo rows link to a device only through their plain "mac"
    // string.
    loc.addIdProperty();
    loc.addStringProperty("mac");
    loc.addDoubleProperty("latitude").notNull();
    loc.addDoubleProperty("longitude").notNull();
    loc.addLongProperty("time").notNull();

    Entity period = schema.addEntity("SilentPeriod");
    period.implementsSerializable();
    period.addIdProperty();
    period.addStringProperty("alias");
    period.addStringProperty("mac");
    period.addStringProperty("days");
    // Start and end are kept as separate hour and minute integers.
    period.addIntProperty("hourStart").notNull();
    period.addIntProperty("hourEnd").notNull();
    period.addIntProperty("minuteStart").notNull();
    period.addIntProperty("minuteEnd").notNull();

    // The output folder must already exist; the generator writes the classes there.
    new DaoGenerator().generateAll(schema, argv.length > 0 ? argv[0] : "src/main/java");
  }
}
