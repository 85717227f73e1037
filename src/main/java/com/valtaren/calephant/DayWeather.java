package com.valtaren.calephant;

/**
 * One cached day of the forecast, read from WeatherFetcher's entry
 * "day;maxC;maxF;minC;minF;weatherCode;desc;precip;sunrise;sunset".
 */
public class DayWeather {
    // The weather code given to WeatherFetcher.getWeatherIcon.
    public int iconCode;

    public DayWeather(String entry) {
        iconCode = Integer.parseInt(entry.split(";")[5]);
    }
}
