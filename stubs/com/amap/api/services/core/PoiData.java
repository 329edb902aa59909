// Part of the AMap search stand-in: the places it answers from, read once from the small data
// file poi_data.tsv beside this class (one place a line: id, title, address, latitude,
// longitude, province, city, district, type).
package com.amap.api.services.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PoiData {

    private static List<String[]> rows;

    private PoiData() {
    }

    /** Every place in the data file, as new PoiItems. */
    public static synchronized List<PoiItem> all() {
        if (rows == null) {
            rows = load();
        }
        List<PoiItem> out = new ArrayList<>();
        for (String[] r : rows) {
            PoiItem p = new PoiItem(r[0], new LatLonPoint(Double.parseDouble(r[3]), Double.parseDouble(r[4])), r[1], r[2]);
            p.setProvinceName(r[5]);
            p.setCityName(r[6]);
            p.setAdName(r[7]);
            p.setTypeDes(r[8]);
            out.add(p);
        }
        return out;
    }

    private static List<String[]> load() {
        List<String[]> out = new ArrayList<>();
        try (InputStream in = PoiData.class.getResourceAsStream("poi_data.tsv")) {
            if (in == null) {
                return Collections.emptyList();
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] r = line.split("\t");
                if (r.length >= 9) {
                    out.add(r);
                }
            }
        } catch (IOException e) {
            return Collections.emptyList();
        }
        return out;
    }
}
