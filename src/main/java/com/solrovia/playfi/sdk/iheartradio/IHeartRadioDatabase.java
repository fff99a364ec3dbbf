/*
 * Stores and reads radio catalog data (genres, cities, states and live stations) in a local SQLite
 * database through one shared connection. Callers must call open before any other method, because
 * every query, insert, update and delete goes through the database field set there, and close when
 * done. Each insert turns a model object into ContentValues through a private xToValues helper.
 * Each read walks a Cursor back into model objects and closes it. A station also fans out into two
 * link tables, one row per market and one per genre, which getStationIdsForMarket and
 * getStationIdsForGenre query by id.
 */
package com.solrovia.playfi.sdk.iheartradio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;

public class IHeartRadioDatabase {

    /**
     * The database helper.
     */
    private final IHeartRadioDatabaseHelper helper;

    /**
     * The database.
     */
    private SQLiteDatabase database;

    /**
     * Constructor.
     *
     * @param context The context.
     */
    public IHeartRadioDatabase(Context context) {
        // Only builds the helper; no connection is made until open is called.
        this.helper = new IHeartRadioDatabaseHelper(context);
    }

    /**
     * Open the database connection.
     */
    public void open() {
        // Takes a writable connection so the insert, update and delete calls in this class can all
        // run on it.
        this.database = this.helper.getWritableDatabase();
    }

    /**
     * Close the database connection.
     */
    public void close() {
        this.database.close();
    }

    /**
     * Insert a genre.
     *
     * @param genre The genre.
     */
    public long insertGenre(Genre genre) {
        // -1 is what SQLiteDatabase.insert returns on failure, so the caller sees the same value
        // for a null genre and for a failed insert.
        long genreInsert = -1;
        if (genre != null) {
            ContentValues genreListInsertValues = genreToValues(genre);
            // On success this holds the new row ID; genreToValues supplies the genre_id,
            // genre_name and genre_count columns.
            genreInsert = this.database.insert("iheartradio_genres_list", null, genreListInsertValues);
        }
        return genreInsert;
    }

    /**
     * Get station Ids for a given genre Id.
     *
     * @param genreId The genre Id.
     * @return The station Ids.
     */
    public String[] getStationIdsForGenre(int genreId) {
        // Stays null only if the query returns no cursor; when no rows match, the result is an
        // empty array instead.
        String[] stationIds = null;
        Cursor cursor = this.database.query("iheartradio_stations_genres", null, "stations_genre_id=?",
                new String[]{String.valueOf(genreId)}, null, null, null);
        if (cursor != null) {
            // Sized from the row count so each row fills one slot; for example, 3 link rows for
            // genre 12 give a 3-element array.
            stationIds = new String[cursor.getCount()];
            int index = 0;
            if (cursor.moveToFirst()) {
                do {
                    // Link rows come from insertStation and updateStation, which write one row per
                    // genre of a station, tagged with that station's id.
                    String id = cursor.getString(cursor.getColumnIndex("station_id"));
                    stationIds[index++] = id;
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return stationIds;
    }

    /**
     * Get station Ids for a given market Id.
     *
     * @param marketId The market Id.
     * @return The station Ids.
     */
    public String[] getStationIdsForMarket(String marketId) {
        // Same shape as getStationIdsForGenre, but run against the market link table, where
        // marketToValues stored the market's city id as stations_market_id.
        String[] stationIds = null;
        Cursor cursor = this.database.query("iheartradio_stations_markets", null, "stations_market_id=?",
                new String[]{marketId}, null, null, null);
        if (cursor != null) {
            stationIds = new String[cursor.getCount()];
            int index = 0;
            if (cursor.moveToFirst()) {
                do {
                    // A station listed under one market twice would yield its id twice, since rows
                    // are copied without de-duplication.
                    String id = cursor.getString(cursor.getColumnIndex("station_id"));
                    stationIds[index++] = id;
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return stationIds;
    }

    /**
     * Returns every stored genre except News & Talk, Public Radio and Sports, sorted by name.
     * getSpecialGenres returns exactly those three, so the two calls split the table between them.
     * With no rows, setGenreInfo is never called and the set is returned as constructed.
     */
    public GenreDataSet getGenres() {
        GenreDataSet genreSet = new GenreDataSet();
        // gets all the genres, sorted by name in an ascending order.
        Cursor cursor = this.database.query("iheartradio_genres_list", null, null,
                null, null, null, "genre_name ASC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Sized for every row, although skipped names leave trailing slots empty; the copy
                // below trims them off.
                Genre[] genreList = new Genre[cursor.getCount()];
                Genre genre;
                int index = 0;
                String stringName;
                do {
                    int id = cursor.getInt(cursor.getColumnIndex("genre_id"));
                    // genre_name must be non-null here, because contentEquals is called on it
                    // next.
                    stringName = cursor.getString(cursor.getColumnIndex("genre_name"));
                    cursor.getString(cursor.getColumnIndex("genre_count"));
                    // The match is exact and case-sensitive, so a row named "sports" would land in
                    // this list rather than in the special one.
                    if (!stringName.contentEquals("News & Talk") &&
                            !stringName.contentEquals("Public Radio") &&
                            !stringName.contentEquals("Sports")) {
                        genre = new Genre();
                        genre.setGenreId(id);
                        genre.setGenreName(stringName);
                        genreList[index++] = genre;
                    }
                } while (cursor.moveToNext());
                // Trims the array to the filled slots; for example, 20 rows that include Sports
                // and Public Radio give an 18-element array.
                genreSet.setGenreInfo(Arrays.copyOf(genreList, index));
            }
            cursor.close();
        }
        return genreSet;
    }

    /**
     * The complement of getGenres: keeps only the rows named News & Talk, Public Radio or Sports,
     * in name order.
     */
    public GenreDataSet getSpecialGenres() {
        GenreDataSet genreSet = new GenreDataSet();
        // gets all the genres, sorted by name in an ascending order.
        Cursor cursor = this.database.query("iheartradio_genres_list", null, null,
                null, null, null, "genre_name ASC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                Genre[] genreList = new Genre[cursor.getCount()];
                Genre genre;
                int index = 0;
                String stringName;
                do {
                    int id = cursor.getInt(cursor.getColumnIndex("genre_id"));
                    stringName = cursor.getString(cursor.getColumnIndex("genre_name"));
                    cursor.getString(cursor.getColumnIndex("genre_count"));
                    if (stringName.contentEquals("News & Talk") ||
                            stringName.contentEquals("Public Radio") ||
                            stringName.contentEquals("Sports")) {
                        genre = new Genre();
                        genre.setGenreId(id);
                        genre.setGenreName(stringName);
                        genreList[index++] = genre;
                    }
                } while (cursor.moveToNext());
                // With one match among 20 rows, copyOf yields a 1-element array; with no match, an
                // empty array.
                genreSet.setGenreInfo(Arrays.copyOf(genreList, index));
            }
            cursor.close();
        }
        return genreSet;
    }

    /**
     * Convert a {@link Genre} into {@link ContentValues} for the database.
     *
     * @param genre The genre to convert.
     * @return The content values representation of the genre.
     */
    private ContentValues genreToValues(Genre genre) {
        // These column names must match what getGenres and getSpecialGenres read back, genre_id
        // and genre_name.
        ContentValues values = new ContentValues();
        values.put("genre_id", genre.getId());
        values.put("genre_name", genre.getGenreName());
        values.put("genre_count", Integer.valueOf(genre.getCount()));
        return values;
    }

    /**
     * Convert a {@link Genre} into {@link ContentValues} for the station genres table.
     *
     * @param genre The genre to convert.
     * @return The content values representation of the genre.
     */
    private ContentValues stationGenreToValues(Genre genre) {
        // Leaves out station_id, which insertStation and updateStation add before they insert each
        // link row.
        ContentValues values = new ContentValues();
        values.put("stations_genre_id", genre.getId());
        values.put("stations_genre_name", genre.getGenreName());
        return values;
    }

    /**
     * Insert a city.
     *
     * @param city The city.
     * @return The city insert.
     */
    public long insertCity(City city) {
        // Stays -1 for a null city or a failed insert, the same convention as insertGenre.
        long cityInsert = -1;
        if (city != null) {
            // cityToValues needs the city's state and that state's country to be non-null.
            ContentValues stateListInsertValues = cityToValues(city);
            cityInsert = this.database.insert("iheartradio_cities_list", null, stateListInsertValues);
        }
        return cityInsert;
    }

    /**
     * Get the cities data set.
     *
     * @return The cities data set.
     */
    public CitiesDataSet getCities() {
        CitiesDataSet citiesSet = new CitiesDataSet();
        // No order clause, so rows come back in SQLite's own order; getCitiesForState is the
        // variant that sorts by name.
        Cursor cursor = this.database.query("iheartradio_cities_list", null, null,
                null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Every row becomes one City, so the array is filled exactly and needs no
                // trimming.
                City[] citiesList = new City[cursor.getCount()];
                int index = 0;
                do {
                    citiesList[index++] = cursorToCity(cursor);
                } while (cursor.moveToNext());
                // Not reached when there are zero rows, which leaves the data set as constructed.
                citiesSet.setCities(citiesList);
            }
            cursor.close();
        }

        return citiesSet;
    }

    /**
     * Get the cities for a given state Id.
     *
     * @param stateId The state Id.
     * @return The cities data set.
     */
    public CitiesDataSet getCitiesForState(String stateId) {
        CitiesDataSet citySet = new CitiesDataSet();
        // Filters on city_state_id, the column that cityToValues fills from the city's state.
        Cursor cursor = this.database.query("iheartradio_cities_list", null, "city_state_id=?",
                new String[]{stateId}, null, null, "city_name ASC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                City[] cityList = new City[cursor.getCount()];
                int index = 0;
                do {
                    cityList[index++] = cursorToCity(cursor);
                } while (cursor.moveToNext());
                citySet.setCities(cityList);
            }
            cursor.close();
        }
        return citySet;
    }

    /**
     * Convert a {@link Cursor} to a {@link City}.
     *
     * @param cursor The cursor to convert.
     * @return The city representation of the cursor.
     */
    private City cursorToCity(Cursor cursor) {
        // Reads whichever row the cursor is on; callers move the cursor and this method never
        // does.
        String cityName = cursor.getString(cursor.getColumnIndex("city_name"));
        String cityId = cursor.getString(cursor.getColumnIndex("city_id"));
        String cityAbbreviation = cursor.getString(cursor.getColumnIndex("city_abbreviation"));
        String cityState = cursor.getString(cursor.getColumnIndex("city_state"));
        String cityStateId = cursor.getString(cursor.getColumnIndex("city_state_id"));
        String cityStateAbbreviation = cursor.getString(cursor.getColumnIndex("city_state_abbreviation"));
        String cityCountry = cursor.getString(cursor.getColumnIndex("city_country"));
        String cityCountryId = cursor.getString(cursor.getColumnIndex("city_country_id"));
        String cityCountryAbbreviation = cursor.getString(cursor.getColumnIndex("city_country_abbreviation"));

        City city = new City();
        city.setName(cityName);
        city.setCityId(cityId);
        city.setAbbreviation(cityAbbreviation);
        // Rebuilds the nesting that cityToValues flattened, so the City holds a State and that
        // State holds a Country.
        State state = new State();
        state.setStateId(cityStateId);
        state.setStateName(cityState);
        state.setStateAbbreviation(cityStateAbbreviation);
        Country country = new Country();
        country.setName(cityCountry);
        country.setCountryId(cityCountryId);
        country.setAbbreviation(cityCountryAbbreviation);
        state.setCountry(country);
        city.setStateInfo(state);
        return city;
    }

    /**
     * Convert a {@link City} into {@link ContentValues}.
     *
     * @param city The city to convert.
     * @return The content values representation of the city.
     */
    private ContentValues cityToValues(City city) {
        ContentValues values = new ContentValues();
        values.put("city_id", city.getCityId());
        values.put("city_name", city.getName());
        values.put("city_abbreviation", city.getAbbreviation());
        // State and country fields are copied onto every city row, so reading a city back needs no
        // join with the states table.
        values.put("city_state_id", city.getStateInfo().getStateId());
        values.put("city_state", city.getStateInfo().getStateName());
        values.put("city_state_abbreviation", city.getStateInfo().getStateAbbreviation());
        values.put("city_country", city.getStateInfo().getCountry().getName());
        values.put("city_country_id", city.getStateInfo().getCountry().getCountryId());
        values.put("city_country_abbreviation", city.getStateInfo().getCountry().getAbbreviation());
        return values;
    }

    /**
     * Convert a {@link MarketDataSet} into {@link ContentValues}.
     *
     * @param market The market to convert.
     * @return The content values representation of the market.
     */
    private ContentValues marketToValues(MarketDataSet market) {
        ContentValues values = new ContentValues();
        // Both ids are stored as Integer values; getStationIdsForMarket later binds its marketId
        // as a string argument.
        values.put("stations_market_id", Integer.valueOf(market.getCityId()));
        values.put("stations_market_name", market.getCity());
        values.put("stations_market_state", market.getStateName());
        values.put("stations_market_state_id", Integer.valueOf(market.getStateId()));
        values.put("stations_market_state_abbreviation", market.getStateAbbreviation());
        return values;
    }

    /**
     * Insert a state.
     *
     * @param state The state.
     * @return The state insert.
     */
    public long insertState(State state) {
        long stateInsert = -1;
        if (state != null) {
            ContentValues countryListInsertValues = stateToValues(state);
            // Stays -1 for a null state or a failed insert.
            stateInsert = this.database.insert("iheartradio_states_list", null, countryListInsertValues);
        }
        return stateInsert;
    }

    /**
     * Get the states data set.
     *
     * @return The states data set.
     */
    public StateDataSet getStates() {
        StateDataSet states = new StateDataSet();
        // No order clause, so states come back in SQLite's own order.
        Cursor cursor = this.database.query("iheartradio_states_list", null, null,
                null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // One slot per row, filled exactly.
                State[] tempStates = new State[cursor.getCount()];
                int index = 0;
                do {
                    String stateId = cursor.getString(cursor.getColumnIndex("state_id"));
                    String stateName = cursor.getString(cursor.getColumnIndex("state_name"));
                    String stateAbbreviation = cursor.getString(cursor.getColumnIndex("state_abbreviation"));
                    State state = new State();
                    state.setStateId(stateId);
                    state.setStateName(stateName);
                    state.setStateAbbreviation(stateAbbreviation);
                    tempStates[index++] = state;
                } while (cursor.moveToNext());
                // The returned states carry only id, name and abbreviation; no country is set on
                // them.
                states.setStateInfo(tempStates);
            }
            cursor.close();
        }
        return states;
    }

    /**
     * Convert a {@link State} into {@link ContentValues}.
     *
     * @param state The state to convert.
     * @return The content values representation of the state.
     */
    private ContentValues stateToValues(State state) {
        ContentValues values = new ContentValues();
        // Column names must match those read back in getStates.
        values.put("state_id", state.getStateId());
        values.put("state_name", state.getStateName());
        values.put("state_abbreviation", state.getStateAbbreviation());
        return values;
    }

    /**
     * Inserts a station to the database.
     */
    public long insertStation(LiveStation station) {
        // Stays -1 for a null station or a failed insert of the station row.
        long stationInsert = -1;
        if (station != null) {
            ContentValues stationListInsertValues = stationToValues(station);
            stationInsert = this.database.insert("iheartradio_live_station_list", null, stationListInsertValues);
            // Link rows are written only after the station row is stored, so a failed station
            // insert adds no market or genre rows.
            if (stationInsert != -1) {
                // insert the station markets into the table.
                MarketDataSet[] markets = station.getMarkets();
                // getMarkets must be non-null. Each market becomes one link row, and the results
                // of these inserts are not checked.
                for (MarketDataSet market : markets) {
                    ContentValues marketInsertValues = marketToValues(market);
                    // The station id tags each link row so that getStationIdsForMarket and the
                    // delete in updateStation can find it.
                    marketInsertValues.put("station_id", station.getId());
                    this.database.insert("iheartradio_stations_markets", null, marketInsertValues);
                }
                // insert the station genres into the table.
                Genre[] genres = station.getGenres();
                // Likewise, getGenres must be non-null, and each genre becomes one row in the
                // genre link table.
                for (Genre genre : genres) {
                    ContentValues genreInsertValues = stationGenreToValues(genre);
                    genreInsertValues.put("station_id", station.getId());
                    this.database.insert("iheartradio_stations_genres", null, genreInsertValues);
                }
            }
        }
        return stationInsert;
    }

    /**
     * Updates a station to the database.
     */
    public int updateStation(LiveStation station) {
        // Stays -1 for a null station, and also when a new station goes through insertStation,
        // whose result is not passed back.
        int stationUpdate = -1;
        if (station != null) {
            String stationId = String.valueOf(station.getId());
            // Looking the station up by id decides between rewriting the existing row and
            // inserting a new one.
            LiveStation dbStation = getStation(stationId);
            if (dbStation != null) {
                LogHelper.logInfo("IHEARTRADIO", "Updating station : " + dbStation.getName());
                ContentValues values = stationToValues(station);
                // Rewrites every column of the matching row from stationToValues, matched on
                // station_id.
                stationUpdate = this.database.update("iheartradio_live_station_list", values, "station_id=?",
                        new String[]{String.valueOf(station.getId())});
                if (stationUpdate != -1) {
                    // update station markets
                    MarketDataSet[] markets = station.getMarkets();
                    // All of the station's market links are deleted before the current ones are
                    // inserted, so dropped markets disappear and no duplicate rows build up. For
                    // example, a station that moves from markets 5 and 9 to just 5 ends with one
                    // link row.
                    this.database.delete("iheartradio_stations_markets", "station_id=?",
                            new String[]{String.valueOf(station.getId())});
                    for (MarketDataSet market : markets) {
                        ContentValues marketUpdateValues = marketToValues(market);
                        marketUpdateValues.put("station_id", station.getId());
                        this.database.insert("iheartradio_stations_markets", null, marketUpdateValues);
                    }
                    // update station genres
                    Genre[] genres = station.getGenres();
                    // Same replace-all step for genre links: delete every row for this station,
                    // then insert one per current genre.
                    this.database.delete("iheartradio_stations_genres", "station_id=?",
                            new String[]{String.valueOf(station.getId())});
                    for (Genre genre : genres) {
                        ContentValues genreUpdateValues = stationGenreToValues(genre);
                        genreUpdateValues.put("station_id", station.getId());
                        this.database.insert("iheartradio_stations_genres", null, genreUpdateValues);
                    }
                }
            } else {
                // The station is not stored yet, so insert it instead.
                LogHelper.logInfo("IHEARTRADIO", "Inserting station on delta: " + station.getName());
                // The insert path; updateStation still returns -1 in this case.
                insertStation(station);
            }
        }
        return stationUpdate;
    }

    /**
     * Get a {@link LiveStation} from its id.
     * @param stationId The id of the station to get.
     * @return The station.
     */
    public LiveStation getStation(String stationId) {
        LiveStation station = null;
        Cursor cursor = this.database.query("iheartradio_live_station_list", null, "station_id=?",
                new String[]{stationId}, null, null, null);
        if (cursor != null) {
            // Only the first matching row is read. When no row matches, station stays null, which
            // updateStation treats as "not stored yet".
            if (cursor.moveToFirst()) {
                String band = cursor.getString(cursor.getColumnIndex("station_band"));
                int count = cursor.getInt(cursor.getColumnIndex("station_count"));
                String cume = cursor.getString(cursor.getColumnIndex("station_cume"));
                String callLetters = cursor.getString(cursor.getColumnIndex("station_call_letter"));
                String callLetterAlias = cursor.getString(cursor.getColumnIndex("station_call_letter_alias"));
                String callLetterRoyalty = cursor.getString(cursor.getColumnIndex("station_call_letter_royalty"));
                String countries = cursor.getString(cursor.getColumnIndex("station_countries"));
                String description = cursor.getString(cursor.getColumnIndex("station_description"));
                String esid = cursor.getString(cursor.getColumnIndex("station_esid"));
                String format = cursor.getString(cursor.getColumnIndex("station_format"));
                String frequency = cursor.getString(cursor.getColumnIndex("station_frequency"));
                int id = cursor.getInt(cursor.getColumnIndex("station_id"));
                // Only the value 1 reads as active, matching the 1/0 encoding in stationToValues.
                boolean isActive = cursor.getInt(cursor.getColumnIndex("station_is_active")) == 1;
                String logo = cursor.getString(cursor.getColumnIndex("station_logo"));
                String modified = cursor.getString(cursor.getColumnIndex("station_modified"));
                String name = cursor.getString(cursor.getColumnIndex("station_name"));
                String provider = cursor.getString(cursor.getColumnIndex("station_provider"));
                String rds = cursor.getString(cursor.getColumnIndex("station_rds"));
                String responseType = cursor.getString(cursor.getColumnIndex("station_response_type"));
                cursor.getString(cursor.getColumnIndex("station_score"));
                String flvStream = cursor.getString(cursor.getColumnIndex("station_stream_flv"));
                String hlsStream = cursor.getString(cursor.getColumnIndex("station_stream_hls"));
                String plsStream = cursor.getString(cursor.getColumnIndex("station_stream_pls"));
                String rtmpStream = cursor.getString(cursor.getColumnIndex("station_stream_secure_rtmp"));
                String shoutcastStream = cursor.getString(cursor.getColumnIndex("station_stream_shoutcast"));
                String stwStream = cursor.getString(cursor.getColumnIndex("station_stream_stw"));
                String website = cursor.getString(cursor.getColumnIndex("station_website"));
                // The returned station has no markets or genres set; those live in the link
                // tables.
                station = new LiveStation();
                station.setBand(band);
                station.setCount(count);
                // The text is parsed with Long.valueOf, so station_cume must hold a decimal
                // number; null or non-numeric text throws NumberFormatException.
                station.setCume(Long.valueOf(cume));
                station.setCountries(countries);
                station.setCallLetters(callLetters);
                station.setCallLetterAlias(callLetterAlias);
                station.setCallLetterRoyalty(callLetterRoyalty);
                station.setDescription(description);
                station.setEsid(esid);
                station.setFormat(format);
                station.setFreq(frequency);
                station.setId(id);
                station.setIsActive(isActive);
                station.setLogo(logo);
                station.setModified(modified);
                station.setName(name);
                station.setProvider(provider);
                station.setRds(rds);
                station.setResponseType(responseType);
                station.setFlvStream(flvStream);
                station.setHlsStream(hlsStream);
                station.setPlsStream(plsStream);
                station.setSecureRtmpStream(rtmpStream);
                station.setShoutcastStream(shoutcastStream);
                station.setStwStream(stwStream);
                station.setWebsite(website);
            }
            cursor.close();
        }
        return station;
    }

    /**
     * Convert a {@link LiveStation} into {@link ContentValues}.
     *
     * @param station The station to convert.
     * @return The content values representation of the station.
     */
    private ContentValues stationToValues(LiveStation station) {
        // Column names here must match those read back in getStation.
        ContentValues values = new ContentValues();
        values.put("station_band", station.getBand());
        values.put("station_call_letter", station.getCallLetters());
        values.put("station_call_letter_alias", station.getCallLetterAlias());
        values.put("station_call_letter_royalty", station.getCallLetterRoyalty());
        values.put("station_count", station.getCount());
        values.put("station_cume", Long.valueOf(station.getCume()));
        values.put("station_countries", station.getCountries());
        values.put("station_description", station.getDescription());
        values.put("station_esid", station.getEsid());
        values.put("station_format", station.getFormat());
        values.put("station_frequency", station.getFreq());
        values.put("station_format", station.getFormat());
        // The boolean is stored as 1 or 0, the encoding that getStation decodes.
        values.put("station_is_active", station.isActive() ? 1 : 0);
        // station_id is the key matched by getStation, by the update in updateStation and by the
        // link tables.
        values.put("station_id", station.getId());
        values.put("station_logo", station.getLogo());
        values.put("station_modified", station.getModified());
        values.put("station_name", station.getName());
        values.put("station_provider", station.getProvider());
        values.put("station_rds", station.getRds());
        values.put("station_score", Float.valueOf(station.getScore()));
        values.put("station_stream_flv", station.getFlvStream());
        values.put("station_stream_hls", station.getHlsStream());
        values.put("station_stream_pls", station.getPlsStream());
        values.put("station_stream_secure_rtmp", station.getSecureRtmpStream());
        values.put("station_stream_shoutcast", station.getShoutcastStream());
        values.put("station_stream_stw", station.getStwStream());
        values.put("station_website", station.getWebsite());
        return values;
    }
}
