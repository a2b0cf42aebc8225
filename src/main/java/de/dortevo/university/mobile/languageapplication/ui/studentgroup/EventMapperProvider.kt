/*
 * Supplies an EventMapper whenever the object is called as a function, obtaining it from the Fi
 * instance factory by class.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver.EventMapper

import org.jalvavo.instancefactory.Fi

object EventMapperProvider : () -> EventMapper {

    override operator fun invoke(): EventMapper {
        return Fi.get(EventMapper::class.java)
    }
}
