/*
 * Room database holding users, contacts, draft faxes, user phones and user details, handed out as
 * one shared instance per process. Both getInstance overloads use the same double-checked lock on
 * the companion object and write to the same INSTANCE field. Whichever overload runs first builds
 * the database, and every later call returns that object. Callers reach the tables only through
 * the three DAO accessors.
 */
package com.zalveto.app.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.zalveto.app.data.domain.Contact
import com.zalveto.app.data.domain.DraftFax
import com.zalveto.app.data.domain.User
import com.zalveto.app.data.domain.UserDetail
import com.zalveto.app.data.domain.UserPhone
import com.zalveto.app.util.AppConstants
import kotlinx.coroutines.CoroutineScope

/**
 * Version 4 is combined with fallbackToDestructiveMigration, so a schema change with no matching
 * migration drops and recreates every table, and stored rows are lost.
 */
@Database(entities = [User::class, Contact::class, DraftFax::class, UserPhone::class, UserDetail::class], version = 4)

abstract class AppDatabase : RoomDatabase() {
    abstract fun userDao(): UserDao
    abstract fun contactDao(): ContactDao
    abstract fun faxDao(): FaxDao

    companion object {

        // For Singleton instantiation
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase {

            // The outer read skips the lock; inside it INSTANCE is checked again, so only the first
            // of two threads that both saw null builds the database.
            return INSTANCE ?: synchronized(this) {

                // The application context is passed so the singleton does not keep the calling
                // Activity alive.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    AppConstants.APP_DB_NAME
                )
                    .fallbackToDestructiveMigration()
                    .build().also {
                        // INSTANCE is assigned inside the lock, and @Volatile makes the new object
                        // visible to threads that read it outside the lock.
                        INSTANCE = it
                    }
            }
        }

        /**
         * This builds exactly like the one-argument overload and shares INSTANCE with it, so the
         * builder options must stay identical in both.
         */
        fun getInstance(
            context: Context, scope: CoroutineScope
        ): AppDatabase {


            return INSTANCE ?: synchronized(this) {

                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    AppConstants.APP_DB_NAME
                )
                    .fallbackToDestructiveMigration()
                    .build().also {
                        INSTANCE = it
                    }

            }
        }
    }
}
