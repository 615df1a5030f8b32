/*
 * Turns a spoken command into a phone, messaging, navigation or reminder action. handleCommand
 * fills a static, insertion-ordered table of regular expressions for the device language on first
 * use. It takes the first pattern that matches the whole trimmed text, reads that pattern's named
 * groups, and switches on the command name paired with it. Calls, texts and position links go
 * through PhoneActionHandler, routes through MapBoxHandlerService, and reminders through
 * NetworkCommunicationsService. openWebSearch is separate: it hands a query to a web search
 * activity.
 */
package com.solrinex.tucsy;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.solrinex.tucsy.regex.NamedMatcher;
import com.solrinex.tucsy.regex.NamedPattern;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class VoiceCommandHandler
{
    static String TAG = "VoiceCommands";

    /**
     * Maps each compiled pattern to its command name. It stays null until the first handleCommand
     * call and then keeps the language seen at that moment, so a later locale change is not picked
     * up.
     */
    private static HashMap<NamedPattern, String> patterns;


    /**
     * Returns true once a pattern matched and its command ran or was consumed, even when no
     * contact, number or location turned up. Returns false when nothing matches, the phone handler
     * is absent, or a reminder lacks a part or a readable date.
     */
    static boolean handleCommand(Context context, String commandRaw)
    {
        // A language other than it, en or es leaves the table empty, so every command then returns
        // false.
        if ( patterns == null )
            loadPatterns(context, Locale.getDefault().getLanguage().toLowerCase());

        PhoneActionHandler phoneActionHandler = PhoneActionHandler.getInstance();

        // Without a phone handler nothing is tried, including navigation and reminders that don't
        // use it.
        if ( phoneActionHandler == null )
            return false;

        // matches() needs the pattern to cover the whole text, so stray spaces at either end could
        // stop a match.
        commandRaw = commandRaw.trim();

        String commandString = null;
        String recipient = null;
        String item = null;
        String timeRef = null;
        String date = null;
        String destination = null;

        // the first pattern that matches the whole command decides the command type
        for( Map.Entry<NamedPattern,String> entry : patterns.entrySet() )
        {
            NamedMatcher namedMatcher = entry.getKey().match(commandRaw);

            if ( !namedMatcher.matches() )
                continue;

            commandString = entry.getValue();
            recipient = namedMatcher.group("recipient");
            item = namedMatcher.group("what");
            timeRef = namedMatcher.group("before");
            // A reminder pattern fills either the before or the after group; timeRef is later only
            // checked for null, so either word is enough.
            if ( timeRef == null )
                timeRef = namedMatcher.group("after");
            date = namedMatcher.group("when");
            destination = namedMatcher.group("destination");
            break;
        }

        if ( commandString == null )
            return false;

        switch ( commandString )
        {
            case "call_contact":
                // The spoken name is looked up in lower case; when the contact has several
                // numbers, only the first is passed to callNumber.
                PhoneActionHandler.ContactEntry contactEntry = phoneActionHandler.findContactByName(recipient.toLowerCase());
                if ( contactEntry == null )
                    return true;
                if ( !contactEntry.numbers.isEmpty() )
                    phoneActionHandler.callNumber(contactEntry.numbers.get(0));
                return true;

            case "call_number":
                // The recipient here is the run of at least three digits captured by the
                // call_number pattern.
                phoneActionHandler.callNumber(recipient);
                return true;

            case "smsto":
                // For smsto the recipient group holds the contact name followed by the message
                // text.
                contactEntry = phoneActionHandler.findContactByName(recipient.toLowerCase());

                if ( contactEntry == null )
                    return true;

                // The text is whatever follows the found contact's name length: for "home running
                // late" and a name of 4 characters, it is "running late". Math.min keeps the cut
                // in range when the stored name is longer than what was said.
                String messageText = recipient.substring(Math.min(contactEntry.name.length(), recipient.length())).trim();

                if ( !contactEntry.numbers.isEmpty() )
                    phoneActionHandler.sendSms(contactEntry.numbers.get(0), messageText);
                return true;

            case "send_position":
                Location loc = LocationService.getLastLocation();
                // With no known location the command is still consumed and nothing is sent.
                if ( loc == null )
                    return true;
                contactEntry = phoneActionHandler.findContactByName(recipient.toLowerCase());
                if ( contactEntry != null )
                {
                    // The link carries latitude and longitude as one comma-separated query value.
                    messageText = "http://maps.google.com/?q=" + loc.getLatitude() + "," + loc.getLongitude();
                    if ( !contactEntry.numbers.isEmpty() )
                        PhoneActionHandler.getInstance().sendSms(contactEntry.numbers.get(0), messageText);
                }
                return true;

            case "navigate_to":
                CommandMessage command = new CommandMessage();
                command.putString("map_cmd", "find_route");
                // The destination group goes in unchecked as the first parameter of a find_route
                // command.
                command.putString("map_param1", destination);
                MapBoxHandlerService.handleCommand(context, command);
                return true;

            case "reminder":
                // All three groups are needed; if one is missing the text goes back as unhandled.
                if ( item == null || timeRef == null || date == null )
                    return false;
                // Capitalises only the first letter: "buy milk" becomes "Buy milk".
                item = item.substring(0, 1).toUpperCase() + item.substring(1);
                CommandMessage reminder = new CommandMessage();
                reminder.putString("text", item);

                // Records the time and the car's kilometre count when the reminder is created.
                reminder.putLong("insert_timestamp", System.currentTimeMillis());
                reminder.putLong("insert_km", NetworkCommunicationsService.currentCarKm);

                // a reminder expires either after a distance ("... km") or on a date
                if ( date.toLowerCase().endsWith("km") )
                {
                    // "500 km" becomes "500", so expire_km is the current count plus 500. Text
                    // that is not a whole number once "km" is removed makes parseInt throw
                    // NumberFormatException out of this method.
                    date = date.toLowerCase().replace("km", "").trim();
                    int km = Integer.parseInt(date);
                    reminder.putLong("expire_km", NetworkCommunicationsService.currentCarKm + km);
                    // -1 marks the expiry kind that is not used; the date branch does the reverse.
                    reminder.putInt("expire_timestamp", -1);
                }
                else
                {
                    // The formats use the default locale, so month names follow the device
                    // language. The full date is tried first because parse(String) accepts a
                    // leading match and ignores trailing text, so "d MMM" would also accept a full
                    // date and drop its year.
                    SimpleDateFormat sdf1 = new SimpleDateFormat("d MMM yyyy");
                    SimpleDateFormat sdf2 = new SimpleDateFormat("d MMM");
                    SimpleDateFormat sdf3 = new SimpleDateFormat("MMM");
                    SimpleDateFormat sdf4 = new SimpleDateFormat("yyyy");
                    // ts stays 0 when a parse fails, and each coarser format is tried only while
                    // ts <= 0.
                    long ts = 0;
                    try
                    {
                        ts = sdf1.parse(date).getTime();
                    }
                    catch (Throwable e) { }
                    java.util.Date currentTime = new java.util.Date();
                    Calendar currentCal = new GregorianCalendar();
                    currentCal.setTime(currentTime);

                    // day and month only: next occurrence of that day
                    if (ts <= 0)
                    {
                        try
                        {
                            java.util.Date dtPart = sdf2.parse(date);
                            Calendar calPart = new GregorianCalendar();
                            calPart.setTime(dtPart);
                            // A parse without a year yields the epoch year, so the current year is
                            // put in, then moved to next year if that day has already passed.
                            calPart.set(Calendar.YEAR, currentCal.get(Calendar.YEAR));
                            if (calPart.before(currentCal))
                                calPart.set(Calendar.YEAR, currentCal.get(Calendar.YEAR) + 1);
                            ts = calPart.getTimeInMillis();
                        }
                        catch (Throwable e)
                        {
                        }
                    }
                    // month only: towards the end of that month
                    if (ts <= 0)
                    {
                        try
                        {
                            java.util.Date dtPart = sdf3.parse(date);
                            Calendar calPart = new GregorianCalendar();
                            calPart.setTime(dtPart);
                            calPart.set(Calendar.YEAR, currentCal.get(Calendar.YEAR));
                            // Next month with day 0 resolves to the named month's last day, and
                            // DAY_OF_YEAR then takes one day off: a 31-day month gives day 30.
                            calPart.set(Calendar.MONTH, calPart.get(Calendar.MONTH) + 1);
                            calPart.set(Calendar.DAY_OF_MONTH, 0);
                            calPart.set(Calendar.DAY_OF_YEAR, calPart.get(Calendar.DAY_OF_YEAR) - 1);
                            // A month already past this year is moved to next year.
                            if (calPart.before(currentCal))
                                calPart.set(Calendar.YEAR, currentCal.get(Calendar.YEAR) + 1);
                            ts = calPart.getTimeInMillis();
                        }
                        catch (Throwable e)
                        {
                        }
                    }
                    // year only: end of that year
                    if (ts <= 0)
                    {
                        try
                        {
                            java.util.Date dtPart = sdf4.parse(date);
                            Calendar calPart = new GregorianCalendar();
                            calPart.setTime(dtPart);
                            // A bare year parses to its first day and is moved to its last day,
                            // with no check that it lies ahead.
                            calPart.set(Calendar.MONTH, Calendar.DECEMBER);
                            calPart.set(Calendar.DAY_OF_MONTH, 31);
                            ts = calPart.getTimeInMillis();
                        }
                        catch (Throwable e)
                        {
                        }
                    }
                    // No format matched, so the reminder is not saved and the command counts as
                    // unhandled.
                    if (ts <= 0)
                        return false;

                    reminder.putLong("expire_timestamp", ts);
                    reminder.putInt("expire_km", -1);
                }

                // The reminder is stored, and the method then returns true without waiting for a
                // result.
                NetworkCommunicationsService.saveReminderNoCallback(context, reminder);

                return true;
        }

        // Reached only for a command name that has no case above.
        return false;
    }


    /**
     * Insertion order is also match order. In it and en, call_number precedes call_contact, whose
     * \D also keeps digit-led text out. In es, call_contact comes first, but "llama a" must be
     * followed by whitespace, so "llama al 555" falls through to call_number. The en set has
     * neither send_position nor navigate_to.
     */
    private static void loadPatterns(Context context, String lang)
    {
        patterns = new LinkedHashMap<>();
        switch ( lang )
        {
            case "it":
                patterns.put(NamedPattern.compile("(?<action>chiama|telefona)\\s(?:il numero)?\\s*(?<recipient>\\d{3,}?)", Pattern.CASE_INSENSITIVE) , "call_number");
                patterns.put(NamedPattern.compile("(?<action>chiama|telefona)\\s(?<recipient>\\D.*)", Pattern.CASE_INSENSITIVE) , "call_contact");
                patterns.put(NamedPattern.compile("(?:invia|manda|spedisci)?\\s*(?:un nuovo|nuovo)?\\s*(?<action>messaggio|sms)\\s*(?:ad|a|per)?\\s(?<recipient>.*)", Pattern.CASE_INSENSITIVE) , "smsto");
                patterns.put(NamedPattern.compile("(?<action>ricordami|ricordarsi|promemoria)\\s(?:di fare|il|di\\s)?(?<what>.*)\\s((?<before>entro il|entro i|entro|il giorno|prima di|prima del)|(?<after>superato|superati|dopo il|dopo|tra|fra|(?<!entro\\s)il))\\s(?<when>.*)", Pattern.CASE_INSENSITIVE) , "reminder");
                patterns.put(NamedPattern.compile("(?:invia|manda|spedisci)?\\s*(?:la mia|la)?\\s*(?<action>posizione)\\s*(?:ad\\s|all\\'|a\\s)?(?<recipient>.*)", Pattern.CASE_INSENSITIVE) , "send_position");
                patterns.put(NamedPattern.compile("(?<action>naviga)\\s*(?:verso il\\s|verso\\s|a\\s)?(?<destination>.*)", Pattern.CASE_INSENSITIVE) , "navigate_to");
                break;

            case "en":
                patterns.put(NamedPattern.compile("(?<action>call)\\s(?:number)?\\s*(?<recipient>\\d{3,}?)", Pattern.CASE_INSENSITIVE) , "call_number");
                patterns.put(NamedPattern.compile("(?<action>call)\\s(?<recipient>\\D.*)", Pattern.CASE_INSENSITIVE) , "call_contact");
                patterns.put(NamedPattern.compile("(?:send\\s)?(?:new\\s)?(?:text)?\\s*(?<action>message|sms)\\s*(?:to)?\\s(?<recipient>.*)", Pattern.CASE_INSENSITIVE) , "smsto");
                patterns.put(NamedPattern.compile("(?<action>remember me|remember|reminder)\\s(?:of|to\\s)?(?<what>.*)\\s((?<before>before)|(?<after>after|on))\\s(?<when>.*)", Pattern.CASE_INSENSITIVE) , "reminder");
                break;

            case "es":
                patterns.put(NamedPattern.compile("(?<action>llamar a|llama a)\\s(?<recipient>\\D.*)", Pattern.CASE_INSENSITIVE) , "call_contact");
                patterns.put(NamedPattern.compile("(?<action>llamar al|llama al)\\s(?:n\u00famero)?\\s*(?<recipient>\\d{3,}?)", Pattern.CASE_INSENSITIVE) , "call_number");
                patterns.put(NamedPattern.compile("(?:env\u00eda|enviar|manda|mandar)?\\s*(?:un nuevo|nuevo\\s)?\\s*(?<action>mensaje|sms)\\s*(?:a)?\\s(?<recipient>.*)", Pattern.CASE_INSENSITIVE) , "smsto");
                patterns.put(NamedPattern.compile("(?<action>recu\u00e9rdame|recordar|recordatorio)\\s(?<what>.*)\\s((?<before>antes del|antes de|el d\u00eda)|(?<after>despu\u00e9s del|despu\u00e9s de))\\s(?<when>.*)", Pattern.CASE_INSENSITIVE) , "reminder");
                patterns.put(NamedPattern.compile("(?:env\u00eda|enviar|manda|mandar)?\\s*(?:la|mi)?\\s*(?<action>posici\u00f3n)\\s*(?:a)?\\s(?<recipient>.*)", Pattern.CASE_INSENSITIVE) , "send_position");
                break;

        }
    }



    /**
     * Starts a web search for the query in the app named by the package and class.
     * FLAG_ACTIVITY_NEW_TASK lets it start from a non-Activity context. If the activity can't be
     * started, the error is logged rather than thrown.
     */
    static void openWebSearch(Context context, String query)
    {
        Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
        intent.setPackage("com.google.android.googlequicksearchbox");
        intent.setClassName("com.google.android.googlequicksearchbox", "com.google.android.googlequicksearchbox.SearchActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra(SearchManager.QUERY, query);
        try
        {
            context.startActivity(intent);
        }
        catch (Throwable e)
        {
            AppLogger.error(context, TAG, "Error trying to start Google Search box");
        }
    }
}
