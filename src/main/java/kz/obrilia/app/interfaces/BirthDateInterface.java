/*
 * Callback that receives the chosen birth date as a Joda DateTime.
 */
package kz.obrilia.app.interfaces;

import org.joda.time.DateTime;

public interface BirthDateInterface {

    void onBirthDateSelected(DateTime dateTime);

}
