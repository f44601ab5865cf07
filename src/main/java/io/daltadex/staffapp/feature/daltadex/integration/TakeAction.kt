package io.daltadex.staffapp.feature.daltadex.integration

/** Действие после взятия цели: возврат к источнику поиска или карточка заказа. */
enum class TakeAction { RETURN_TO_SOURCE, OPEN_ORDER_INFO }
