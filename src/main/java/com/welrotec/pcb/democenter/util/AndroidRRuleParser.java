/*
 * Converts recurrence rules both ways between the iCal form and the compact vCal 1.0 form. The
 * iCal form is semicolon-separated KEY=VALUE pairs. The vCal form is a type code and interval,
 * then blank-separated lists, a '#' count and an end date. parseToVCal10Format splits the iCal
 * rule into one Hashtable, maps its keys into a second table of vCal parts, and writes those parts
 * in a fixed order. parseToICalFormat goes the other way: vCalRuleStringToTable picks a parser
 * from the first character, and each parser walks a char array with one IntHolder cursor that
 * every reader helper advances as it consumes tokens. Output pairs follow Hashtable iteration
 * order, so their order is not fixed.
 */
package com.welrotec.pcb.democenter.util;

import com.cylevan.core.mobile.datatypes.IntHolder;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;

public class AndroidRRuleParser {
	/**
	 * Keys of the intermediate table that parseToVCal10Format fills before it writes the vCal
	 * string.
	 */
	private static final String KEY_REP_NAME = "REPETITION";
	private static final String KEY_REP_INTERVAL = "INTERVAL";
	private static final String KEY_REP_OCCURENCE_LIST = "OCCURENCE_LIST";
	private static final String KEY_REP_WEEKDAY_LIST = "WEEKDAY_LIST";
	private static final String KEY_REP_DAY_NUM_LIST = "DAY_NUM_LIST";
	private static final String KEY_REP_DAY_LIST = "DAY_LIST";
	private static final String KEY_REP_MONTH_LIST = "MONTH_LIST";
	private static final String KEY_REP_DURATION = "DURATION";
	private static final String KEY_REP_UNTIL = "UNTIL";

	/**
	 * Keys and FREQ values as they appear in iCal pair strings, both when read and when written.
	 */
	private static final String ICAL_FREQ = "FREQ";
	private static final String ICAL_REP_DAILY = "DAILY";
	private static final String ICAL_REP_WEEKLY = "WEEKLY";
	private static final String ICAL_REP_MONTHLY = "MONTHLY";
	private static final String ICAL_REP_YEARLY = "YEARLY";

	private static final String ICAL_UNTIL = "UNTIL";
	private static final String ICAL_COUNT = "COUNT";
	private static final String ICAL_INTERVAL = "INTERVAL";
	private static final String ICAL_BYDAY = "BYDAY";
	private static final String ICAL_BYHOUR = "BYHOUR";
	private static final String ICAL_BYMINUTE = "BYMINUTE";
	private static final String ICAL_BYMONTHDAY = "BYMONTHDAY";
	private static final String ICAL_BYMONTH= "BYMONTH";
	private static final String ICAL_BYSECOND = "BYSECOND";
	private static final String ICAL_BYSETPOS = "BYSETPOS";
	private static final String ICAL_BYWEEKNO = "BYWEEKNO";
	private static final String ICAL_BYYEARDAY= "BYYEARDAY";
	private static final String ICAL_WKST = "WKST";

	/**
	 * vCal type codes; a plain M or Y is replaced by a two-letter code once a BY part picks the
	 * variant.
	 */
	private static final String REP_DAILY = "D";
	private static final String REP_WEEKLY = "W";
	private static final String REP_MONTHLY = "M";
	private static final String REP_MONTHLY_BY_DAY = "MD";
	private static final String REP_MONTHLY_BY_POS = "MP";
	private static final String REP_YEARLY = "Y";
	private static final String REP_POSITIONED = "P";
	private static final String REP_YEARLY_BY_DAY = "YD";
	private static final String REP_YEARLY_BY_MONTH = "YM";
	
	private static final char SEMICOLON = ';';
	private static final char HASH = '#';
	private static final char BLANK = ' ';
	
	/**
	 * Two-letter weekday codes; parseWeekDays reads only codes found in DAYS_LIST.
	 */
	private static final String DAY_MONDAY = "MO";
	private static final String DAY_TUESDAY = "TU";
	private static final String DAY_WEDNESDAY = "WE";
	private static final String DAY_THURSDAY = "TH";
	private static final String DAY_FRIDAY = "FR";
	private static final String DAY_SATURDAY = "SA";
	private static final String DAY_SUNDAY = "SU";
	
	private static final String MONTH_JAN = "1";
	private static final String MONTH_FEB = "2";
	private static final String MONTH_MAR = "3";
	private static final String MONTH_APR = "4";
	private static final String MONTH_MAY = "5";
	private static final String MONTH_JUN = "6";
	private static final String MONTH_JUL = "7";
	private static final String MONTH_AUG = "8";
	private static final String MONTH_SEP = "9";
	private static final String MONTH_OCT = "10";
	private static final String MONTH_NOV = "11";
	private static final String MONTH_DEC = "12";
	
	/**
	 * Occurrence codes in vCal order, digit first and sign second, the shape that swapSignPosition
	 * gives for an iCal '-1' or '+2'.
	 */
	private static final String WEEK_FIRST = "1+";
	private static final String WEEK_SECOND = "2+";
	private static final String WEEK_THIRD = "3+";
	private static final String WEEK_FOURTH = "4+";
	private static final String WEEK_FIFTH = "5+";
	private static final String WEEK_LAST = "1-";
	private static final String WEEK_SECONDLAST = "2-";
	private static final String WEEK_THIRDLAST = "3-";
	private static final String WEEK_FOURTHLAST= "4-";
	private static final String WEEK_FIFTHLAST = "5-";
	
	/**
	 * Order in which list parts follow the type and interval: occurrences, weekdays, month-day
	 * numbers, months, then year days.
	 */
	private static final String[] KEY_LISTS={KEY_REP_OCCURENCE_LIST,KEY_REP_WEEKDAY_LIST,KEY_REP_DAY_NUM_LIST,KEY_REP_MONTH_LIST,KEY_REP_DAY_LIST};
	private static final String[] DAYS_LIST={DAY_MONDAY,DAY_TUESDAY,DAY_WEDNESDAY,DAY_THURSDAY,DAY_FRIDAY,DAY_SATURDAY,DAY_SUNDAY};
	private static final String[] MONTHS_LIST={MONTH_JAN,MONTH_FEB,MONTH_MAR,MONTH_APR,MONTH_MAY,MONTH_JUN,MONTH_JUL,MONTH_AUG,MONTH_SEP,MONTH_OCT,MONTH_NOV,MONTH_DEC};
	private static final String[] OCCURENCES_LIST={WEEK_FIRST,WEEK_SECOND,WEEK_THIRD,WEEK_FOURTH,WEEK_FIFTH,WEEK_LAST,WEEK_SECONDLAST,WEEK_THIRDLAST,WEEK_FOURTHLAST,WEEK_FIFTHLAST};
	private static final String[] FREQ_LIST={REP_DAILY,REP_WEEKLY,REP_MONTHLY_BY_DAY,REP_MONTHLY_BY_POS,REP_YEARLY_BY_DAY,REP_YEARLY_BY_MONTH};
	
	/**
	 * Function converts the string representation of an iCal RRule to the VCAL 1.0 format
	 * Currently supported RRules:
	 * --------------------------
	 * Daily,Weekly, Monthly - 'by day', Monthly - 'by pos', Yearly - 'by day', Yearly 'by month'
	 *
	 * @param rrule string representaion of iCal RRule
	 * @param startDate representation of event start DateTime (not used)
	 * @return formated VCAL 1.0 string or an empty string, if there is no supported FREQ in the rule
	 */
	public static String parseToVCal10Format(String rrule,Date startDate) {
		StringBuffer retval = new StringBuffer();
		String value;
		boolean hasUntil = false;
		// Every part must hold a value after '='; otherwise iCalRuleStringToTable throws, and this
		// method does not catch it.
		Hashtable<String,String> ruleTable = iCalRuleStringToTable( rrule ); 
		Hashtable<String,String> outTable = new Hashtable<String, String>(); 
		
		
		//validation
		value = ruleTable.get(ICAL_FREQ);
		if(value==null)
			return "";
		
		// An unrecognised FREQ also gives an empty string.
		if(value.equals(ICAL_REP_DAILY))
			outTable.put( KEY_REP_NAME, REP_DAILY  );
		else if(value.equals(ICAL_REP_WEEKLY))
			outTable.put( KEY_REP_NAME, REP_WEEKLY  );
		else if(value.equals(ICAL_REP_MONTHLY))
			outTable.put( KEY_REP_NAME, REP_MONTHLY  );
		else if(value.equals(ICAL_REP_YEARLY))
			outTable.put( KEY_REP_NAME, REP_YEARLY  );
		else
			return "";
		
		// Removed so that the loop below sees only modifiers.
		ruleTable.remove(ICAL_FREQ);
		
		// Keys come in Hashtable order, not rule order. BYSETPOS counts for a MONTHLY rule whether
		// or not BYDAY has already turned it into MP. BYMONTHDAY, BYYEARDAY and BYMONTH only count
		// while the name is still plain M or Y.
		for(String key : Collections.list(ruleTable.keys()))
		{
			value =ruleTable.get(key);
			// Remembered so that a rule with an end date gets no '#0' count.
			if(key.equals(ICAL_UNTIL))
			{
				outTable.put(KEY_REP_UNTIL, value);
				hasUntil = true;
			}
			else if(key.equals(ICAL_COUNT))
				outTable.put(KEY_REP_DURATION, value);
			else if(key.equals(ICAL_INTERVAL))
				outTable.put(KEY_REP_INTERVAL, value);
			else if(key.equals(ICAL_BYDAY))
			{
				// A single leading digit is the occurrence, counted from the start in the vCal form:
				// "2MO" gives occurrence "2+" and weekdays "MO". Only one digit is taken.
				if(value.matches("^[\\d].*"))
				{
					outTable.put(KEY_REP_OCCURENCE_LIST, value.substring(0,1) + "+");
					value = value.substring(1,value.length());
				}
				else if(value.matches("^[-\\+][\\d].*"))
				{
					// A signed prefix is reordered: '-1FR' stores occurrence '1-' and leaves 'FR'
					// as the weekday.
					outTable.put(KEY_REP_OCCURENCE_LIST, swapSignPosition(value.substring(0,2)));
					value = value.substring(2,value.length());
				}
				outTable.put(KEY_REP_WEEKDAY_LIST, value);
				// BYDAY turns a MONTHLY rule into by-position; for any other type the name is
				// kept.
				if(outTable.get(KEY_REP_NAME).equals(REP_MONTHLY))
				{
					outTable.remove(KEY_REP_NAME);
					outTable.put(KEY_REP_NAME, REP_MONTHLY_BY_POS);
				}
			}
			else if(key.equals(ICAL_BYMONTHDAY)){
				// Only a still-plain MONTHLY rule takes the day numbers; otherwise BYMONTHDAY is
				// dropped.
				if(outTable.get(KEY_REP_NAME).equals(REP_MONTHLY))
				{
					outTable.remove(KEY_REP_NAME);
					outTable.put(KEY_REP_NAME, REP_MONTHLY_BY_DAY);
					outTable.put(KEY_REP_DAY_NUM_LIST, value);
				}
			}
			else if(key.equals(ICAL_BYYEARDAY)){
				// Likewise only a plain YEARLY rule takes BYYEARDAY. The loop order decides which
				// of BYYEARDAY and BYMONTH wins when both are present.
				if(outTable.get(KEY_REP_NAME).equals(REP_YEARLY))
				{
					outTable.remove(KEY_REP_NAME);
					outTable.put(KEY_REP_NAME, REP_YEARLY_BY_DAY);
					outTable.put(KEY_REP_DAY_LIST, value);
				}
			}
			else if(key.equals(ICAL_BYMONTH)){
				if(outTable.get(KEY_REP_NAME).equals(REP_YEARLY))
				{
					outTable.remove(KEY_REP_NAME);
					outTable.put(KEY_REP_NAME, REP_YEARLY_BY_MONTH);
					outTable.put(KEY_REP_MONTH_LIST, value);
				}
			}
			else if(key.equals(ICAL_BYSETPOS))
			{
				if(outTable.get(KEY_REP_NAME).equals(REP_MONTHLY_BY_POS) || outTable.get(KEY_REP_NAME).equals(REP_MONTHLY))
				{
					// A position is written in the vCal form: "-1" gives "1-" and "2" gives "2+".
					outTable.put(KEY_REP_OCCURENCE_LIST, value.matches("^[-\\+][\\d].*") ? swapSignPosition(value) : value + "+");
				}
			}
		}
		//process repetition type and interval
		retval = retval.append(outTable.get(KEY_REP_NAME));
		
		// Without INTERVAL the interval is written as 1: FREQ=WEEKLY;BYDAY=MO,WE gives 'W1 MO WE
		// #0 '.
		String interval = outTable.get(KEY_REP_INTERVAL);
		if(interval!=null)
			retval = retval.append(interval);
		else
			retval = retval.append("1");
		retval.append(' ');
		
		// Each list that is present has its commas turned into blanks and is followed by a blank,
		// so the result always ends with a blank.
		for(String key:KEY_LISTS)
		{
			String listValue = outTable.get(key);
			if(listValue!=null)
				{
				listValue = listValue.replace(',',BLANK);
				retval.append(listValue).append(BLANK);
				}
		}
		
		// COUNT is written as '#n', e.g. FREQ=DAILY;COUNT=5 gives 'D1 #5 '. With neither COUNT nor
		// UNTIL, '#0' is written. With both, the count comes before the end date.
		String duration = outTable.get(KEY_REP_DURATION);
		if(duration!=null)
			retval.append(HASH).append(duration).append(BLANK);
		else if(!hasUntil)
			retval.append("#0").append(BLANK);
		
		String until = outTable.get(KEY_REP_UNTIL);
		// The UNTIL value is copied as given, with no reformatting.
		if(until!=null)
			retval.append(until).append(BLANK);
		
		return retval.toString();
		
	}
	/**
	 * Function parse the string representation of RRule (VCAL 1.0) to iCal data list of parameter
	 * Currently supported RRules:
	 * --------------------------
	 * Daily,Weekly, Monthly - 'by day', Monthly - 'by pos', Yearly - 'by day', 'by month'
	 *
	 * @param rrule string representaion of VCAL RRule
	 * @return formated iCal string (semicolon-separated key=value pairs)
	 */
	public static String parseToICalFormat(String rrule){
		
		// A null table, from an unknown type letter or from any exception while parsing, gives an
		// empty string.
		Hashtable<String,String> table = vCalRuleStringToTable(rrule); 
		if(table==null)
			return "";
		
		//after that table contains list of pairs (key=value)
		//convert to string
		
		StringBuffer buf = new StringBuffer();
		// Pairs are first joined with blanks; trim then drops the last blank and every remaining
		// blank becomes ';'. 'W2 MO TU #4' gives FREQ=WEEKLY, INTERVAL=2, BYDAY=MO,TU and COUNT=4
		// in table order.
		for(String key : Collections.list(table.keys()))
		{
			String value = table.get(key);
			buf = buf.append(key).append("=").append(value).append(" ");
		}
		
		return buf.toString().trim().replace(BLANK, SEMICOLON);
		
	}
	/**
	 * Splits 'K1=V1;K2=V2' into a map, and a repeated key keeps its last value. A part with no
	 * value after '=' (including an empty rule) throws ArrayIndexOutOfBoundsException.
	 */
	private static Hashtable<String, String> iCalRuleStringToTable(String rule) {
		Hashtable<String,String> retval = new Hashtable<String, String>(); 
		String[] line;
		
		String[] kvPairs = rule.split(";");
		for(String pair : kvPairs)
		{
			line = pair.split("=");
			retval.put(line[0], line[1]);
		}
		
		return retval;
	}
	
	/**
	 * Chooses the parser from the first letter. D and W share one parser because both carry only
	 * an interval, weekdays, an end date and a count.
	 */
	private static Hashtable<String,String> vCalRuleStringToTable( String repeatRule ) {
		Hashtable<String,String> rule = null;   
		// Any exception from the parsers is turned into a null result, including indexing past the
		// end of the char array on a short rule or charAt on an empty string.
		try{
		rule = new Hashtable< String, String >();

		switch ( repeatRule.charAt( 0 ) ) {
		case 'D':
			rule.put( ICAL_FREQ, ICAL_REP_DAILY );
			parseDailyOrWeeklyRule(rule,repeatRule);
			break;
		case 'W':
			rule.put( ICAL_FREQ, ICAL_REP_WEEKLY );
			parseDailyOrWeeklyRule(rule,repeatRule);
			break;
		case 'M':
			parseMonthlyRule(rule,repeatRule);
			break;
		case 'Y':
			parseYearlyRule(rule,repeatRule);
			break;
		default:
			rule = null;
		}
		}
		catch(Exception e )
		{
			rule=null;
		}

		return rule;
	}

	private static void parseDailyOrWeeklyRule(Hashtable<String,String> rule, String repeatRule )
	{
		char[] data = repeatRule.toCharArray();
		IntHolder pos = new IntHolder();
		// Index 1 skips the type letter, so the interval starts right after it.
		pos.value = 1;
		
		// For 'W2 MO TU #4' this reads 2 and moves pos to index 3, the 'M' of MO.
		int interval = getInterval(data, pos);
		if(interval!=-1)		
			rule.put(ICAL_INTERVAL, String.valueOf((interval)));
		
		
		String weekDays = parseWeekDays(data, pos); //empty string or space-separated list of week days
		if(weekDays!=null && !weekDays.isEmpty())
		{
			weekDays = weekDays.trim().replace(BLANK, ',');
			rule.put(ICAL_BYDAY, weekDays);
		}
		
		// An end date is looked for only where a digit follows the weekdays. For 'W2 MO TU #4' pos
		// stops at '#', so no date is read.
		if(pos.value < data.length && Character.isDigit(data[pos.value]))
		{
			String endDate = getEndDate(data, pos);			
			if(endDate!=null || endDate!="")
				rule.put(ICAL_UNTIL, endDate);
		}	
		
		// As in the monthly and yearly parsers, only a count above 0 is stored: "#0" repeats with
		// no end.
		int count = getCount(data,pos,repeatRule);
		if(count>0)
			rule.put(ICAL_COUNT, String.valueOf(count));
	}
	
	/**
	 * Reads up to three characters from pos and stops at the first blank, moving pos just past it.
	 * If no blank comes within three characters, pos is left unchanged. Returns -1 when the
	 * characters read do not form an integer.
	 */
	private static int getInterval(char[] data, IntHolder pos) {
		int i=-1;
		StringBuffer val = new StringBuffer();
		for(i=0;i<3;++i) //there can't be value longer than 3 characters
		{
			if(data[pos.value+i]==BLANK)
			{
				pos.value+=(i+1); //number of chars to skip
				break;
			}
			val.append(data[pos.value+i]);
		}
		// Reset so that a failed parse returns -1 rather than the loop counter.
		i=-1;
		try{
			i = Integer.parseInt(val.toString());
			}
		catch(NumberFormatException e){
			//not a Int
		}
		return i;
	}
	/**
	 * Returns each weekday code read from pos followed by a blank. If the code at pos is not a
	 * weekday, it returns an empty string at once and leaves pos unchanged.
	 */
	private static String parseWeekDays(char[] data, IntHolder pos)
	{
		StringBuffer weekDays = new StringBuffer();
		// Each weekday is two letters plus one separator, hence the step of 3; the last may end the
		// string.
		while(pos.value + 2 <= data.length && Arrays.asList(DAYS_LIST).contains(new String(data,pos.value,2)))
		{
			weekDays.append(new String(data,pos.value,2)).append(" ");
			pos.value=pos.value+3;
		}
		return weekDays.toString();
	}
	
	/**
	 * When the ninth character from pos is 'T' or the sixteenth is 'Z', takes sixteen characters
	 * as the end date and moves pos past them. Otherwise it returns an empty string and pos is
	 * unchanged.
	 */
	private static String getEndDate(char[] data, IntHolder pos)
	{
		String endDate = "";
		if(Character.isDigit(data[pos.value])) //date expected as yyyyMMddTHHmmssZ
		{
			if(data[pos.value+8]=='T'||data[pos.value+15]=='Z')
			{
				endDate = new String(data, pos.value, 16);
				pos.value = pos.value+16;
			}
		}
		return endDate;
	}
	
	/**
	 * Returns the integer after the first '#', e.g. 'D1 #10' gives 10. Returns -1 when there is no
	 * '#' or the text is not an integer.
	 */
	private static int getCount(char[] data, IntHolder pos, String repeatRule) {

		int count = -1;

		// The count is read from the first '#' to the next blank or the end of the string,
		// whatever pos holds, and pos is overwritten.
		if(repeatRule.indexOf(HASH)!=-1)
		{
			String val = "";
			pos.value = repeatRule.indexOf(HASH)+ 1;
			val = repeatRule.substring(pos.value, data.length).split(" ")[0];
		
			try{
			count = Integer.parseInt(val);
			}
			catch(NumberFormatException e)
			{
				//not an Int
			}
		}

		return count;
	}
	
	private static void parseMonthlyRule(Hashtable<String,String> rule, String repeatRule )
	{
		
		
		
		rule.put( ICAL_FREQ, ICAL_REP_MONTHLY );
		char[] data = repeatRule.toCharArray();
		IntHolder pos = new IntHolder();
		pos.value = 1;
		
		boolean isByDay = false;
		// The second letter picks the variant. 'D' reads day numbers into BYMONTHDAY, 'P' reads
		// positions into BYSETPOS, and any other letter reads neither list.
		if(data[pos.value] == 'D')
			isByDay = true;
		
		boolean isByPos = false;
		if(data[pos.value] == 'P')
			isByPos = true;
		
		// Skips the variant letter, so the interval starts at index 2. 'MD1 1 15 #0' gives
		// INTERVAL=1 and BYMONTHDAY=1,15, and its count of 0 is not stored.
		pos.value++;
		
		int interval = getInterval(data, pos);
		if(interval!=-1)
			rule.put(ICAL_INTERVAL, String.valueOf(interval));
		
		if(isByDay)
		{
			String byDay = getDaysInMonth(data,pos);
			if(byDay!=null && !byDay.isEmpty())
			{
				byDay = byDay.trim().replace(BLANK, ',');
				rule.put(ICAL_BYMONTHDAY, byDay);
			}
		}
		else if(isByPos)
		{
			// 'MP1 1+ MO #0' reads position '+1' here and leaves pos on MO for the weekday reader
			// below.
			String byPos = getPosition(data,pos);
			if(byPos!=null && !byPos.isEmpty())
			{
				byPos = byPos.trim().replace(BLANK, ',');
				rule.put(ICAL_BYSETPOS, byPos);
			}
		}
		
		String weekDays = parseWeekDays(data, pos); //empty string or space-separated list of week days
		if(weekDays!=null && !weekDays.isEmpty())
		{
			weekDays = weekDays.trim().replace(BLANK, ',');
			rule.put(ICAL_BYDAY, weekDays);
		}

		
		
		if(pos.value < data.length && Character.isDigit(data[pos.value]))
		{
			String endDate = getEndDate(data, pos);
			if(endDate!=null || endDate!="")
				rule.put(ICAL_UNTIL, endDate);
		}
		
		int count = getCount(data,pos,repeatRule);
		if(count>0)
			rule.put(ICAL_COUNT, String.valueOf(count));

	}
	
	/**
	 * Reads one- or two-digit numbers, each with a blank before and after it, and returns them
	 * blank-separated. pos moves past each number and its trailing blank.
	 */
	private static String getDaysInMonth(char[] data, IntHolder pos)
	{
		StringBuffer days = new StringBuffer();
		char[] day;
		while(isDayOfMonth(data,pos.value)){
			
			day = new char[]{data[pos.value],data[pos.value+1]};
			int steps = 3;
			// A blank in the second slot marks a single-digit number, so only its first character
			// is kept.
			if(day[1]!=BLANK)
				days = days.append(new String(day)).append(BLANK);
			else{
				steps--;
				//single-digit day
				days = days.append(day[0]).append(BLANK);
			}
			// Two digits plus a blank take 3 steps and one digit plus a blank takes 2, so pos
			// lands on the next token.
			pos.value = pos.value + steps;
		}
		return days.toString();
	}
	
	/**
	 * True when a blank comes just before pos and a one- or two-digit number starting at pos is
	 * followed by a blank.
	 */
	private static boolean isDayOfMonth(char[] data, int pos) {

		return (data[pos-1]==BLANK && Character.isDigit(data[pos]) && 
				Character.isDigit(data[pos+1]) && data[pos+2]==BLANK || 
				(data[pos-1]==BLANK && Character.isDigit(data[pos]) && data[pos+1]==BLANK));
		
	}
	
		
	/**
	 * Converts each vCal position such as '2-' to its iCal form '-2', reading while isPosition
	 * matches. Each entry is a digit, a sign and a blank, so pos steps by 3.
	 */
	private static String getPosition(char data[],IntHolder pos){
		StringBuffer buf = new StringBuffer();
		char[] day;
		while(isPosition(data,pos.value)){
			
			day = new char[]{data[pos.value],data[pos.value+1]}; // case "1+"/"2-" etc.
			buf.append(day[1]).append(day[0]).append(BLANK);
			
			pos.value = pos.value + 3;
		}
		return buf.toString();
	}
	
	/**
	 * Matches a single digit followed by '+' or '-', with blanks on both sides.
	 */
	private static boolean isPosition(char[] data, int pos) {

		return (data[pos-1]==BLANK  && data[pos+2]==BLANK && Character.isDigit(data[pos]) && 
				(data[pos+1]=='-' || data[pos+1]=='+'));
		
	}
	private static void parseYearlyRule(Hashtable<String,String> rule, String repeatRule )
	{
		rule.put( ICAL_FREQ, ICAL_REP_YEARLY );
		char[] data = repeatRule.toCharArray();
		IntHolder pos = new IntHolder();
		pos.value = 1;
		
		boolean isByDay = false;
		// As in the monthly parser: 'D' reads day-of-year numbers into BYYEARDAY, and 'M' reads
		// month numbers into BYMONTH.
		if(data[pos.value] == 'D')
			isByDay = true;
		
		boolean isByMonth = false;
		if(data[pos.value] == 'M')
			isByMonth = true;
		
		pos.value++;
		
		int interval = getInterval(data, pos);
		if(interval!=-1)
			rule.put(ICAL_INTERVAL, String.valueOf(interval));
		
		if(isByDay)
		{
			String byDay = getDaysInYear(data,pos);
			if(byDay!=null && !byDay.isEmpty())
			{
				byDay = byDay.trim().replace(BLANK, ',');
				rule.put(ICAL_BYYEARDAY, byDay);
			}
			
		}
		else if(isByMonth){
			// Months are read with the day-of-month reader, since both are one- or two-digit
			// numbers.
			String byMonth = getDaysInMonth(data, pos);
			// The list text must be longer than two characters. A lone month '6' comes back as '6
			// ' (length 2) and is not stored, while '10 ' or '6 12 ' is stored.
			if(byMonth !=null && byMonth.length()>2)
			{
				byMonth = byMonth.trim().replace(BLANK, ',');
				rule.put(ICAL_BYMONTH, byMonth);
			}
		}
		

		if(Character.isDigit(data[pos.value]))
		{
			String endDate = getEndDate(data, pos);
			if(endDate!=null || endDate!="")
				rule.put(ICAL_UNTIL, endDate);
		}
		
		// As in the other parsers, only a count above 0 becomes COUNT.
		int count = getCount(data,pos,repeatRule);
		if(count>0)
			rule.put(ICAL_COUNT, String.valueOf(count));

	}

	/**
	 * Reads day numbers of one to three digits, each with blanks around it, and returns them
	 * blank-separated.
	 */
	private static String getDaysInYear(char[] data, IntHolder pos) {
		StringBuffer days = new StringBuffer();
		char[] day;
		String dayValue;
		while(isDayOfYear(data,pos.value)){
			
			day = new char[3];
			day[0] = data[pos.value];
			day[1] = data[pos.value+1];
			// For a one-digit number, day[2] is set to blank so that the checks below find where
			// the number ends.
			if(day[1]==BLANK)
				day[2] = BLANK;
			else
				day[2] = data[pos.value+2];
			// Each step also passes the blank after the day.
			int steps = 4;
			
			if(day[2]!=BLANK)
				dayValue = new String(day);
			else if(day[1]!=BLANK ){
				dayValue = String.valueOf(new char[]{day[0],day[1]});
				steps = 3;
			}
			else{
				dayValue = String.valueOf(day[0]);
				steps = 2;
			}
			days.append(dayValue).append(BLANK);
			pos.value = pos.value + steps;
		}
		return days.toString();
	}
	
	/**
	 * True when a blank comes just before pos and a number of one to three digits starting at pos
	 * is followed by a blank.
	 */
	private static boolean isDayOfYear(char[] data, int pos) {

		return (data[pos-1]==BLANK && Character.isDigit(data[pos]) && 
				Character.isDigit(data[pos+1]) && Character.isDigit(data[pos+2]) && data[pos+3]==BLANK || 
				(data[pos-1]==BLANK && Character.isDigit(data[pos]) && Character.isDigit(data[pos+1]) && data[pos+2]==BLANK) || 
				(data[pos-1]==BLANK && Character.isDigit(data[pos]) && data[pos+1]==BLANK));
	}
	
	/**
	 * Moves the sign between front and back: '-1' gives '1-' and '2+' gives '+2'. Input matching
	 * neither shape gives an empty string.
	 */
	private static String swapSignPosition(String original)
	{
		StringBuffer buf = new StringBuffer();
		if(original.matches("^[-\\+][\\d].*"))
		{
			buf.append(original.substring(1));
			buf.append(original.charAt(0));
		}
		else if(original.matches("^[\\d].*[-\\+]")){
			buf.append(original.charAt(original.length()-1));
			buf.append(original.substring(0,original.length()-1));
		}
		return buf.toString();
	}
}
