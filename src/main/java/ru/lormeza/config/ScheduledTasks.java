/*
 * Every 900000 ms (15 minutes) asks TableService to run the procedure p_system_schedule, passing
 * the current time of day as a JSON-style string holding the minute of the day.
 */
package ru.lormeza.config;

import java.util.Calendar;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import ru.lormeza.services.TableService;

@Component
public class ScheduledTasks {
	
	@Autowired
	private TableService tableService;
	
    @Scheduled(fixedRate = 900000)
    public void runSchedule() {
    	
    	Calendar currentTime = Calendar.getInstance();
        
        // Minutes since midnight, rounded down to a quarter hour: at 14:37 this gives 14*60 +
        // 15*(37/15) = 840 + 30 = 870.
        int minutes = currentTime.get(Calendar.HOUR_OF_DAY) * 60 + 15 * (currentTime.get(Calendar.MINUTE) / 15);
        
        tableService.doAction("procedure", "p_system_schedule", "{\"nminutes\":\"" + String.valueOf(minutes) + "\"}", null);
        
    }
}
