/*
 * Response holding a list of SCMAggregate values. Jackson writes its class name in "@class" so a
 * reader can rebuild this type.
 */
package com.obbevia.scm.comms.messages;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.obbevia.scm.core.SCMAggregate;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public class ListCollectionsResponseMessage extends AbstractMessage {

    private List<SCMAggregate> aggregationList;

    /**
     * The list starts empty, so a message built empty, or read from JSON without the field, still
     * returns a non-null list.
     */
    public ListCollectionsResponseMessage() {
        aggregationList = new ArrayList<>();
    }

    /**
     * Keeps the given list itself rather than a copy, so the caller and this message share one
     * list.
     */
    public ListCollectionsResponseMessage(@Nonnull List<SCMAggregate> aggregationList) {
        this.aggregationList = aggregationList;
    }

    @Nonnull
    public List<SCMAggregate> getAggregationList() {
        return aggregationList;
    }

    /**
     * As with the constructor, the caller's list is stored as is, and later changes to it show up
     * here.
     */
    public void setAggregationList(@Nonnull List<SCMAggregate> aggregationList) {
        this.aggregationList = aggregationList;
    }

    @Override
    public String toString() {
        return "ListCollectionsResponseMessage {" +
                "aggregationList=" + aggregationList +
                '}';
    }
}
