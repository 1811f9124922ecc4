/*
 * Lists the values of the SDP setup attribute and converts between each constant and its lowercase
 * text form: toString gives the text and Companion.fromWireValue maps text back to a constant.
 */
package com.ixroto.mobile.core.webrtc;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public enum SdpSetupRole {
    ACTPASS("actpass"),
    ACTIVE("active"),
    PASSIVE("passive"),
    HOLDCONN("holdconn");

    private final String wireValue;

    SdpSetupRole(String wireValue) {
        this.wireValue = wireValue;
    }

    @Override
    public String toString() {
        return this.wireValue;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Exact, case-sensitive match against each constant's text: "active" gives ACTIVE, while
         * "Active" or any unknown value gives null.
         */
        public final SdpSetupRole fromWireValue(String string) {
            Intrinsics.checkNotNullParameter(string, "string");
            SdpSetupRole[] values = SdpSetupRole.values();
            for (SdpSetupRole setupRole : values) {
                if (Intrinsics.areEqual(setupRole.toString(), string)) {
                    return setupRole;
                }
            }
            return null;
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    public static final Companion Companion = new Companion(null);
    }
