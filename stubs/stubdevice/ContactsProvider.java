/*
 * Stand-in for the device's contacts provider (ContactsContract, authority com.android.contacts), which Robolectric
 * lacks. Contacts, raw contacts, data rows, groups and aggregation exceptions are kept as written. As on a device:
 * each new raw contact gets its own aggregate contact, a contact's display name follows its structured name,
 * deleting a contact deletes its raw contacts and deleting a raw contact deletes its data rows (and the contact
 * once it has none left); data rows read with their raw contact's contact_id and account; /raw_contacts/#/entity
 * reads a raw contact's data rows, /contacts/#/photo its photo row, /groups_summary counts each group's members.
 * Any change is told to observers of Contacts.CONTENT_URI, as the device tells all of the authority.
 */
package stubdevice;

import android.net.Uri;
import android.provider.ContactsContract;

public class ContactsProvider extends TableProvider {

    @Override
    protected void create() {
        StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " raw_contact_id INTEGER, mimetype TEXT, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0,"
                + " data_version INTEGER DEFAULT 0");
        for (int i = 1; i <= 14; i++) {
            data.append(", data").append(i).append(" TEXT");
        }
        sql("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT)",
                "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " account_type TEXT, account_name TEXT, version INTEGER DEFAULT 1, deleted INTEGER DEFAULT 0)",
                data.append(", data15 BLOB)").toString(),
                "CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, group_visible INTEGER DEFAULT 1,"
                        + " account_name TEXT, account_type TEXT, system_id TEXT, deleted INTEGER DEFAULT 0)",
                "CREATE TABLE aggregation_exceptions (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER,"
                        + " raw_contact_id1 INTEGER, raw_contact_id2 INTEGER)",
                "CREATE VIEW view_data AS SELECT data.*, raw_contacts.contact_id AS contact_id,"
                        + " raw_contacts.account_type AS account_type, raw_contacts.account_name AS account_name"
                        + " FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id",
                "CREATE VIEW view_photo AS SELECT * FROM view_data WHERE mimetype = 'vnd.android.cursor.item/photo'",
                "CREATE VIEW view_groups AS SELECT groups.*, (SELECT COUNT(*) FROM data WHERE mimetype ="
                        + " 'vnd.android.cursor.item/group_membership' AND data1 = groups._id) AS summ_count FROM groups",
                "CREATE TRIGGER raw_insert AFTER INSERT ON raw_contacts WHEN new.contact_id IS NULL BEGIN"
                        + " INSERT INTO contacts (display_name) VALUES (NULL);"
                        + " UPDATE raw_contacts SET contact_id = last_insert_rowid() WHERE _id = new._id; END",
                "CREATE TRIGGER raw_delete AFTER DELETE ON raw_contacts BEGIN"
                        + " DELETE FROM data WHERE raw_contact_id = old._id;"
                        + " DELETE FROM contacts WHERE _id = old.contact_id"
                        + " AND NOT EXISTS (SELECT 1 FROM raw_contacts WHERE contact_id = old.contact_id); END",
                "CREATE TRIGGER contact_delete AFTER DELETE ON contacts BEGIN"
                        + " DELETE FROM raw_contacts WHERE contact_id = old._id; END",
                "CREATE TRIGGER name_insert AFTER INSERT ON data WHEN new.mimetype = 'vnd.android.cursor.item/name' BEGIN"
                        + " UPDATE contacts SET display_name = TRIM(COALESCE(NULLIF(new.data4, '') || ' ', '')"
                        + " || COALESCE(NULLIF(new.data2, '') || ' ', '') || COALESCE(NULLIF(new.data5, '') || ' ', '')"
                        + " || COALESCE(new.data3, ''))"
                        + " WHERE _id = (SELECT contact_id FROM raw_contacts WHERE _id = new.raw_contact_id); END");
        map("contacts", "contacts", null);
        map("raw_contacts", "raw_contacts", null);
        map("data", "data", "view_data");
        map("groups", "groups", "view_groups");
        map("groups_summary", "groups", "view_groups");
        map("aggregation_exceptions", "aggregation_exceptions", null);
        mapSub("raw_contacts/#/entity", "view_data", "raw_contact_id");
        mapSub("contacts/#/photo", "view_photo", "contact_id");
    }

    @Override
    protected Uri changed(Uri uri) {
        return ContactsContract.Contacts.CONTENT_URI;
    }
}
