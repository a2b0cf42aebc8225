package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.exchangeusers;

// NOTE: concrete names & objects for exchange
public final class ExchangeUsers {

    //region [Constructors]

    private ExchangeUsers() {}

    //endregion

    //region [Constants]

    public static final String EXTRA_USER_BATCHES_TO_EXPORT = "extraUserBatchesToExport";

    //endregion

}
