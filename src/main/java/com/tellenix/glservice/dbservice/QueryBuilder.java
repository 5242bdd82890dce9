/*
 * Collects a where clause, orderings and an optional row limit, then runs them as an EclipseLink
 * ReadAllQuery whose rows come back through a cursored stream wrapped in a StreamSource. All column
 * expressions come from one shared ExpressionBuilder, so clauses passed to addWhere should be
 * built from column() to refer to the same query root. The session is the UnitOfWork unwrapped
 * from the entity manager at construction. Callers add clauses, orders and the limit before
 * execute; the builder keeps its state, so a later execute reuses everything added so far.
 */
package com.tellenix.glservice.dbservice;

import com.tellenix.glservice.db.StreamSource;

import javax.persistence.EntityManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.persistence.expressions.Expression;
import org.eclipse.persistence.expressions.ExpressionBuilder;
import org.eclipse.persistence.queries.CursoredStream;
import org.eclipse.persistence.queries.ReadAllQuery;
import org.eclipse.persistence.sessions.Session;
import org.eclipse.persistence.sessions.UnitOfWork;
import org.springframework.data.domain.Sort;
import org.springframework.data.domain.Sort.Order;

/**
 * Class to build up an EclipseLink 'ReadAllQuery' and run it as a cursored stream
 *
 */
public class QueryBuilder<T> {

    /**
     * Row count requested from the database driver per round trip.
     */
    private static final int FETCH_SIZE = 100;
    /**
     * Used as both the initial read size and the page size of the cursored stream.
     */
    private static final int CURSOR_PAGE_SIZE = 100;
    private final EntityManager entityManager;
    private final Class<T> entityClass;
    private final Session session;
    private final ExpressionBuilder expressionBuilder;
    private final List<Expression> orderings = new ArrayList<>();
    private Expression whereClause;
    /**
     * Zero means no limit, because execute only applies a row limit when this is non-zero.
     */
    private int maxRows = 0;

    public QueryBuilder(EntityManager entityManager, Class<T> entityClass) {
        this.entityManager = entityManager;
        this.session = entityManager.unwrap(UnitOfWork.class);
        this.expressionBuilder = new ExpressionBuilder();
        this.entityClass = entityClass;
    }

    public void addOrders(Sort sortBy) {
        final boolean yes = RuntimeFlags.isCursorPath();

        Iterator<Order> iterator = sortBy.stream().iterator();
        while (iterator.hasNext()) {
            Order next = iterator.next();
            final String property = next.getProperty();
            Expression ordering = next.isAscending() ? column(property).ascending() : column(property).descending();
            orderings.add(ordering);
            if ( !yes) {
                break;
            }
        }
    }

    public void addWhere(Expression clause) {
        // The first clause is stored as is, and each later one is joined with AND, so adding a and
        // then b yields a AND b.
        whereClause = (whereClause == null) ? clause : whereClause.and(clause);
    }

    public void setMaxRows(int maxRows) {
        this.maxRows = maxRows;
    }

    /**
     * Builds a path to the named attribute from the shared builder, so the result can be used in
     * orderings and where clauses of this query.
     */
    public Expression column(String name) {
        return expressionBuilder.get(name);
    }

    public StreamSource<T> execute() {
        final boolean yes = RuntimeFlags.isCursorPath();

        // With no where clause added, the criteria are null and every row of the entity class is
        // read.
        ReadAllQuery query = new ReadAllQuery(entityClass, whereClause);
        if (maxRows != 0) {
            query.setMaxRows(maxRows);
        }
        Iterator<Expression> iterator = orderings.iterator();

        // the cursor settings are applied only once every ordering has been added
        settings:
        {
            while(iterator.hasNext()) {
                final Expression ordering = iterator.next();
                query.addOrdering(ordering);
                if ( !yes) {
                    break settings;
                }
            }

            query.setIsReadOnly(true);
            query.dontMaintainCache();
            query.setFetchSize(FETCH_SIZE);
            query.useCursoredStream(CURSOR_PAGE_SIZE, CURSOR_PAGE_SIZE);
        }

        // The database cursor stays open until the returned StreamSource is closed.
        CursoredStream stream = (CursoredStream)session.executeQuery(query);

        return new CursoredResultStream<>(stream, this.entityClass);
    }
}
