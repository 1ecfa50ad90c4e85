/*
 * Lists phone number kinds with fixed integer codes; fromInt and invoke map a code back to its
 * constant, or null when no constant has it.
 */
package com.ixroren.core.model.type

enum class PhoneType(val raw:Int) {
    Home(1),
    Mobile(2),
    Work(3),
    FaxWork(4),
    FaxHome(5),
    Pager(6),
    Other(7),
    Callback(8),
    Car(9),
    CompanyMain(10),
    ISDN(11),
    Main(12),
    OtherFax(13),
    Radio(14),
    Telex(15),
    TTY_TDD(16),
    WorkMobile(17),
    WorkPager(18),
    Assistant(19),
    Mms(20);

    companion object {

        @JvmStatic
        fun fromInt(raw:Int):PhoneType? = values().find { it.raw == raw }

        @JvmStatic
        operator fun invoke(raw:Int):PhoneType? = fromInt(raw)
    }
}
