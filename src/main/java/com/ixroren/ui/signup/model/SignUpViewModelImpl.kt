package com.ixroren.ui.signup.model

import android.content.Context
import com.ixroren.KekuApplication
import com.ixroren.core.Keku
import com.ixroren.core.model.country.Country
import com.ixroren.core.model.country.CountryRepository
import com.ixroren.core.model.location.LocationDetector
import com.ixroren.core.model.type.CountryISO
import com.ixroren.infra.logger
import com.ixroren.utils.Option
import com.ixroren.utils.RxVar
import com.ixroren.utils.SystemService
import com.ixroren.utils.getSystemService
import com.ixroren.utils.simPhoneNumber
import com.ixroren.utils.toOption

class SignUpViewModelImpl(private val context: Context, private val keku: Keku) : SignUpViewModel {

    private val log by logger(SignUpViewModel::class)

    private val defaultCountryISO: CountryISO = CountryISO.US
    private val locationDetector: LocationDetector = keku.locationDetector
    private val countryRepository: CountryRepository = keku.countryRepository

    /**
     * Starts from the US country so the form is never blank before autodetection runs.
     */
    override val country: RxVar<Option<Country>> = RxVar(getDefaultCountry().toOption(), true)
    override val countryCode: RxVar<String>
    override val phoneNumber: RxVar<String> = RxVar("", true)

    init {
        countryCode = RxVar(getDefaultCountry()?.code?.rawValue.orEmpty(), true).apply {
            // Each typed code re-selects the country, so an empty or unknown code clears the
            // country to an empty Option.
            valueUpdates.subscribe { country.value = selectCountryOnCountryCodeChange(it).toOption() }
        }
    }

    /**
     * Looks up CountryISO.US directly instead of defaultCountryISO, so changing that field does
     * not change this default.
     */
    private fun getDefaultCountry() = countryRepository.findCountryByISO(CountryISO.US)

    override fun setCountry(country: Country?) {
        // A null country leaves just "+" so the user can type a code from scratch. The country is
        // set after the code, so the code's lookup doesn't replace it with another of that code.
        countryCode.value = country?.code?.toString() ?: "+"
        this.country.value = country.toOption()
    }

    override fun autodetectData() {
        // Falls back to the default ISO when the SIM country is unknown or not in the repository.
        val simCountry = locationDetector.currentCountry?.let { countryRepository.findCountryByISO(it) }
            ?: countryRepository.findCountryByISO(defaultCountryISO)
        log.debug("Detected sim country: '{}'", simCountry)
        val simPhoneNumber = context.getSystemService(SystemService.TelephonyManager)
            ?.simPhoneNumber

        log.debug("Detected sim card phone number: '{}'", simPhoneNumber)
        // Runs before the number is set; the detected country is kept, even where others share its
        // code.
        setCountry(simCountry)

        // Autodetected phone number is stripped of the country prefix
        if (simCountry != null
            && simPhoneNumber != null
            && simPhoneNumber.startsWith(simCountry.code.toString())
        ) {
            phoneNumber.value = simPhoneNumber.removePrefix(simCountry.code.toString())
            log.debug("Using autodetected phone number as autofill")
        }
    }

    /**
     * Strips the '+' from the typed country code and looks for a country with
     * exactly that code, falling back to the first country whose code partially
     * matches it. Returns null if nothing matches.
     */
    private fun selectCountryOnCountryCodeChange(countryCode: String): Country? {
        val sanitizedCountryCode = countryCode.replace("+", "")

        // An exact code match wins over partial matches; for partial matches, the repository's
        // order decides which country is chosen.
        val c = KekuApplication.keku.countryRepository.let { repo ->
            repo.findCountryByCode(sanitizedCountryCode)
                ?: repo.findCountriesByPartialCode(sanitizedCountryCode).firstOrNull()
        }
        log.debug("We figured out that country {} is best match for {}", c, countryCode)
        return c
    }
}
