package com.bravelin.db.realm.changes;

import io.realm.annotations.RealmModule;

// Modules can include classes from multiple projects, use library = true.
// Add all classes that should be part of the database
@RealmModule(
    classes = {
        com.bravelin.db.realm.changes.ChangeRealm.class
    }, library = true
)
public class ChangesModule {
}
