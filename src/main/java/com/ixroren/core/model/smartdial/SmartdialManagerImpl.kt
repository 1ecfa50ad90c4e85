/*
 * Backs both operations with a server request followed by a local write. Each call sends its
 * request through the API client. Then, in the future's mapping step, it stores the
 * origin-to-smartdial pair in the contact sync database before building the Smartdial it returns.
 */
package com.ixroren.core.model.smartdial

import com.ixroren.api.http.KekuApiClient
import com.ixroren.api.http.request.v2.smartdial.GetSmartDial
import com.ixroren.api.http.request.v2.smartdial.SaveSmartDial
import com.ixroren.core.Database
import com.ixroren.core.model.type.CountryISO
import com.ixroren.core.model.type.PhoneNumber
import com.ixroren.utils.concurrent.ListenableFuture

class SmartdialManagerImpl(private val kekuApiClient: KekuApiClient,
                           private val db: Database) : SmartdialManager {

    override fun generateSmartdial(country: CountryISO, phoneNumber: PhoneNumber): ListenableFuture<Smartdial> {
        // This is read before the request is sent, so the comparison below sees the stored value
        // from before this call's own insert.
        val currentDial = db.contSyncDb.getSmartDialNumber(phoneNumber.e164String)
        return kekuApiClient.execute(GetSmartDial(country, phoneNumber))
                .map {
                    db.contSyncDb.insertSmartDialForPhone(phoneNumber.e164String, it.smartdial)
                    // isNew compares the previously stored string with the raw string from the
                    // server, so an unchanged assignment yields false.
                    Smartdial(phoneNumber = PhoneNumber.parseFromServer(it.smartdial),
                            countryISO = country,
                            originPhoneNumber = phoneNumber,
                            isNew = currentDial != it.smartdial)
                }
    }

    override fun saveSmartdial(originNumber: PhoneNumber, smartdialNumber: PhoneNumber, countryISO: CountryISO): ListenableFuture<Smartdial> {
        return kekuApiClient.execute(SaveSmartDial(originNumber, countryISO, smartdialNumber))
                .map {
                    // This is keyed by the origin's E.164 string, and isNew is set to true without
                    // checking what was stored before.
                    db.contSyncDb.insertSmartDialForPhone(originNumber.e164String, smartdialNumber.e164String)
                    Smartdial(phoneNumber = smartdialNumber,
                            countryISO = countryISO,
                            originPhoneNumber = originNumber,
                            isNew = true)
                }
    }
}
