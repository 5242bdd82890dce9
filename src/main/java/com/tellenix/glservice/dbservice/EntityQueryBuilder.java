/*
 * Collects query settings for one entity class and then runs them as an EclipseLink ReadAllQuery.
 * addCriteria ANDs expressions together, addSort appends orderings, and setMaxRows caps the row
 * count. columnExpression returns attribute expressions tied to this builder's single
 * ExpressionBuilder, and callers use it to form criteria. execute runs the query read-only and
 * uncached through the UnitOfWork session unwrapped from the EntityManager, and wraps the cursor
 * in a CursoredResultStream. All settings must be made before execute, and nothing is reset
 * afterwards.
 */
package com.tellenix.glservice.dbservice;

import com.tellenix.glservice.db.CloseableStream;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;

import org.eclipse.persistence.expressions.Expression;
import org.eclipse.persistence.expressions.ExpressionBuilder;
import org.eclipse.persistence.queries.CursoredStream;
import org.eclipse.persistence.queries.ReadAllQuery;
import org.eclipse.persistence.sessions.Session;
import org.eclipse.persistence.sessions.UnitOfWork;
import org.springframework.data.domain.Sort;
import org.springframework.data.domain.Sort.Order;

/**
 * Builds read-only EclipseLink queries whose results are streamed through
 * a cursor instead of being cached or collected into a List.
 * 
 */
public class EntityQueryBuilder<T> {    
    
    /**
     * This is the JDBC fetch size, and it is also the first argument to useCursoredStream.
     */
    private static final int FETCH_SIZE = 100;
    private static final int CURSOR_BATCH_SIZE = 100;
    
    
    private final EntityManager entityManager;
    private final Class<T> entityClass;
    private final Session session;
    private final ExpressionBuilder expressionBuilder;
    private final List<Expression> orderings = new ArrayList<>();    
    private Expression criteria;
    /**
     * Zero means no limit, because execute only applies maxRows when it is non-zero.
     */
    private int maxRows = 0;
        
    
    public EntityQueryBuilder(EntityManager entityManager, 
            Class<T> entityClass) {
        this.entityManager = entityManager;
        this.session = entityManager.unwrap(UnitOfWork.class);
        this.expressionBuilder = new ExpressionBuilder();
        this.entityClass = entityClass;
    }
    
    
    public void addSort(Sort sortBy) {
        // Orders are added in the Sort's own sequence, so the first one becomes the primary sort
        // key; each property names an entity attribute.
        for (Order order : sortBy) {
            String property = order.getProperty();
            Expression exp = (order.isAscending())
                    ? this.columnExpression(property).ascending()
                    : this.columnExpression(property).descending();
            this.orderings.add(exp);
        }
    }
    
    
    public void addCriteria(Expression exp) {
        // The first call stores exp and later calls AND onto it, so addCriteria(a) then
        // addCriteria(b) gives a AND b. There is no way to build an OR here.
        this.criteria = (this.criteria == null) 
                ? exp : this.criteria.and(exp);
    }
    
    
    public void setMaxRows(int n) {
        this.maxRows = n;
    }
    
    
    public Expression columnExpression(String name) {
        return this.expressionBuilder.get(name);
    }
    
    
    /**
     * Runs the query read-only through an EclipseLink cursor and returns
     * the results as a stream.
     */
    public CloseableStream<T> execute() {
        // A null criteria, when addCriteria was never called, selects every row of the entity.
        ReadAllQuery q = new ReadAllQuery(this.entityClass, this.criteria);
        
        if (this.maxRows != 0) {
            q.setMaxRows(this.maxRows);
        }
        
        for (Expression exp : this.orderings) {
            q.addOrdering(exp);
        }
        
        // Read-only results are not registered for change tracking, and dontMaintainCache keeps
        // them out of the session cache, so a large scan does not build up objects in memory.
        q.setIsReadOnly(true);
        q.dontMaintainCache();
        q.setFetchSize(FETCH_SIZE);
        q.useCursoredStream(FETCH_SIZE, CURSOR_BATCH_SIZE);
        
        // The cast holds because useCursoredStream was set above.
        CursoredStream stream = (CursoredStream) session.executeQuery(q);
        return new CursoredResultStream<>(stream, this.entityClass);
    }    
}
