/*
 * Maps the performance table. Its columns are the performance id as primary key, a name and photo,
 * start and finish times in epoch milliseconds, and the whole performance as JSON through
 * BaseEntity. isFuture and isPast compare the stored times with a now value the caller passes in.
 */
package com.bravelin.db;

import com.bravelin.api.data.Performances;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Calendar;

@DatabaseTable(tableName = "performance")
public class PerformanceEntity extends BaseEntity {

    static final String IDPERFORMANCE = "idPerformance";

    @DatabaseField(id = true, columnName = IDPERFORMANCE)
    private int idPerformance;

    @DatabaseField(dataType = DataType.STRING)
    private String name;

    @DatabaseField(dataType = DataType.STRING)
    private String photo;

    @DatabaseField
    private long start;

    @DatabaseField
    private long finish;

    public PerformanceEntity() {
    }

    /**
     * start and finish hold getMinDate and getMaxDate in milliseconds; a null date leaves its
     * field at 0.
     */
    public PerformanceEntity(final Performances.Performance data) {
        this.idPerformance = data.id;
        this.name = data.name;
        Calendar min = data.getMinDate();
        if (min != null) {
            this.start = min.getTimeInMillis();
        }
        Calendar max = data.getMaxDate();
        if (max != null) {
            this.finish = max.getTimeInMillis();
        }
        setJson(data.toJson());
    }

    public int getIdPerformance() {
        return idPerformance;
    }

    public void setIdPerformance(final int idPerformance) {
        this.idPerformance = idPerformance;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getFinish() {
        return finish;
    }

    public void setFinish(long finish) {
        this.finish = finish;
    }

    /**
     * True only when start is strictly later than now; a start left at 0 is never in the future
     * for a positive now.
     */
    public boolean isFuture(long now) {
        return start > now;
    }

    /**
     * True only when finish is strictly earlier than now. With start 1000, finish 5000 and now
     * 3000, the entry is neither future nor past; a finish left at 0 is past for any positive now.
     */
    public boolean isPast(long now) {
        return finish < now;
    }
}
