/*
 * Checks that both LocationStreamer entry points throw a RuntimeException synchronously when
 * initialise has never run, before any stream is returned. The one-time call's message must also
 * begin with the initialise hint.
 */
package com.library.vyom.location.entrypoint;

import com.library.vyom.location.datasource.LocationDataSource;

import org.junit.Test;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Plain JUnit, so no other test's initialise has run in this class loader.
 */
public class LocationStreamerUninitialisedTest {

    @Test
    public void callsBeforeInitialiseThrowAtOnce() {
        RuntimeException oneTime = assertThrows(RuntimeException.class,
                () -> LocationStreamer.getOneTimeLocation(LocationDataSource.LocationType.LAST_KNOWN));
        assertTrue(oneTime.getMessage().startsWith("You must initialize LocationStreamer"));
        assertThrows(RuntimeException.class,
                () -> LocationStreamer.getLocationUpdates(1000L, 1000L, 100, 0, 1000L));
    }
}
